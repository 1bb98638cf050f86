package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.session.Feature;

import java.util.concurrent.CompletableFuture;

/**
 * Feature that registers authenticators with the server.
 */
public interface AuthenticationControl extends Feature {

    /**
     * Registers an authenticator.
     *
     * @param handlerName the name the server configuration knows the authenticator by
     * @param authenticator the authenticator
     * @return a future that completes with the registration
     */
    CompletableFuture<Registration> setAuthenticationHandler(
        String handlerName,
        ControlAuthenticator authenticator);

    /**
     * An authenticator registered by a session; it is told when its registration closes.
     */
    interface ControlAuthenticator extends Authenticator, Stream {
    }
}
