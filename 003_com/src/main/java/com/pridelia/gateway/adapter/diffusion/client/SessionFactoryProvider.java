/*
 * Builds a Diffusion SessionFactory from a remote-server configuration. The URL is parsed into
 * host, port, transport security and request path, and then each optional setting is applied only
 * when the configuration returns a non-null value, so absent settings leave the factory's own
 * defaults in place. Credentials come either from a token obtained through the held
 * OAuthTokenProvider or from the plain password. The only state kept is that token provider, and
 * each call starts again from Diffusion.sessions().
 */
package com.pridelia.gateway.adapter.diffusion.client;

import com.pridelia.gateway.adapter.diffusion.config.DiffusionConfigWithOAuth;
import com.pridelia.gateway.adapter.diffusion.config.OAuthConfig;
import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.session.SessionFactory;

import net.jcip.annotations.Immutable;

/**
 * Class to generate a Diffusion session factory.
 */
@Immutable
public final class SessionFactoryProvider {

    /**
     * getToken is called once for every factory built from a configuration that has an OAuth
     * section.
     */
    private final OAuthTokenProvider oauthTokenProvider;

    /**
     * Constructor.
     *
     * @param oauthTokenProvider - the OAuth token provider
     */
    public SessionFactoryProvider(final OAuthTokenProvider oauthTokenProvider) {
        this.oauthTokenProvider = oauthTokenProvider;
    }

    /**
     * Method to return a session factory, based on the given {@code diffusionConfig}.
     *
     * @param diffusionConfig - the Diffusion configuration
     *
     * @return a session factory based on the given {@code diffusionConfig}
     */
    SessionFactory getSessionFactory(final DiffusionConfigWithOAuth diffusionConfig) {
        final String diffusionUrl = diffusionConfig.getUrl();
        // A URL that DiffusionURI cannot parse makes this call throw;
        // RemoteServerBoundConfigProvider runs the same parse during validation and catches
        // IllegalArgumentException from it.
        final DiffusionURI uri = DiffusionURI.parse(diffusionUrl);

        SessionFactory sessionFactory = Diffusion.sessions();
        // The result of each builder call is kept by reassignment at every step, rather than
        // relying on the factory being changed in place.
        sessionFactory = sessionFactory
            .serverHost(uri.getHost())
            .serverPort(uri.getPort())
            .secureTransport(uri.isSecure())
            .requestPath(uri.getPath());

        final String principal = diffusionConfig.getPrincipal();
        if (principal != null) {
            sessionFactory = sessionFactory.principal(principal);
        }

        final String password = diffusionConfig.getPassword();
        final OAuthConfig oauthConfig = diffusionConfig.getOAuth();
        // OAuth takes precedence: when an OAuth section exists, the fetched token is sent as the
        // password and any configured password is ignored. With neither set, no password is
        // applied.
        if (oauthConfig != null) {
            sessionFactory = sessionFactory.password(oauthTokenProvider.getToken(oauthConfig));
        } else if (password != null) {
            sessionFactory = sessionFactory.password(password);
        }

        // The four size settings below follow one rule: null means keep the factory default.
        // DiffusionConfiguration initialises them to non-null defaults such as 10000 and 524288,
        // so with that class these calls normally happen.
        final Integer maximumQueueSize = diffusionConfig.getMaximumQueueSize();
        if (maximumQueueSize != null) {
            sessionFactory = sessionFactory.maximumQueueSize(maximumQueueSize);
        }

        final Integer inputBufferSize = diffusionConfig.getInputBufferSize();
        if (inputBufferSize != null) {
            sessionFactory = sessionFactory.inputBufferSize(inputBufferSize);
        }

        final Integer outputBufferSize = diffusionConfig.getOutputBufferSize();
        if (outputBufferSize != null) {
            sessionFactory = sessionFactory.outputBufferSize(outputBufferSize);
        }

        final Integer recoveryBufferSize = diffusionConfig.getRecoveryBufferSize();
        if (recoveryBufferSize != null) {
            sessionFactory = sessionFactory.recoveryBufferSize(recoveryBufferSize);
        }

        return sessionFactory;
    }
}
