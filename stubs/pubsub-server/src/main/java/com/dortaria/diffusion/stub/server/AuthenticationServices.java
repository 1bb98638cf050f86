/*
 * Stand-in for the publish/subscribe server: authentication of opening sessions by the
 * authenticators that AuthenticationControl registers, then by the system authentication store.
 * It is not the real server.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.AUTHENTICATOR;
import static com.dortaria.diffusion.command.services.definition.CommonServices.AUTHENTICATOR_DEREGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.AUTHENTICATOR_REGISTRATION;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in server's authentication. The registered authenticators are asked in the order they
 * registered; the first that allows or denies decides. If all abstain, or none is registered, the
 * system authentication store decides.
 */
@ThreadSafe
final class AuthenticationServices {

    private static final Logger LOG = LoggerFactory.getLogger(AuthenticationServices.class);

    /**
     * How long an authenticator may take to answer, in seconds; one that does not answer abstains.
     */
    private static final long TIMEOUT_SECONDS = 10;

    private final Services services;
    private final SecurityServices security;

    @GuardedBy("this")
    private final List<Authenticator> authenticators = new ArrayList<>();

    AuthenticationServices(Services services, SecurityServices security) {
        this.services = services;
        this.security = security;

        services.on(AUTHENTICATOR_REGISTRATION, (session, request, reply) -> {
            synchronized (this) {
                authenticators.add(new Authenticator(session, request.getParameters().getName(),
                    request.getConversationId()));
            }
            reply.respond(null);
        });
        services.on(AUTHENTICATOR_DEREGISTRATION, (session, parameters, reply) -> {
            synchronized (this) {
                authenticators.removeIf(a -> a.session == session && a.name.equals(parameters.getName()));
            }
            reply.respond(null);
        });
    }

    /**
     * Authenticates a session that is opening.
     *
     * @return the properties an authenticator granted (empty if the store allowed it), or null if
     *         the session is refused
     */
    Map<String, String> authenticate(String principal, Credentials credentials, Map<String, String> proposed) {
        final List<Authenticator> chain;
        synchronized (this) {
            chain = new ArrayList<>(authenticators);
        }
        final Map<String, String> sessionProperties = new HashMap<>();
        sessionProperties.put(Session.PRINCIPAL, principal == null ? "" : principal);
        // The transport is always WEBSOCKET in this stub. The server reports the transport the
        // session actually connected over.
        sessionProperties.put(Session.TRANSPORT, "WEBSOCKET");
        for (Authenticator authenticator : chain) {
            final AuthenticatorResponse response = ask(authenticator, principal, credentials, sessionProperties, proposed);
            switch (response.getDecision()) {
            case ALLOW:
                return response.getProperties() == null ? Collections.emptyMap() : response.getProperties();
            case DENY:
                return null;
            default:
                // Abstained: ask the next
            }
        }
        return security.authenticate(principal, credentials) ? Collections.emptyMap() : null;
    }

    private AuthenticatorResponse ask(Authenticator authenticator, String principal, Credentials credentials,
            Map<String, String> sessionProperties, Map<String, String> proposed) {
        final CompletableFuture<AuthenticatorResponse> result = new CompletableFuture<>();
        services.request(authenticator.session, AUTHENTICATOR,
            new AuthenticatorRequest(authenticator.cid, principal == null ? "" : principal, credentials,
                sessionProperties, proposed),
            result::complete,
            (reason, description) -> result.complete(AuthenticatorResponse.ABSTAIN));
        try {
            return result.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return AuthenticatorResponse.ABSTAIN;
        }
        catch (ExecutionException | TimeoutException e) {
            LOG.info("Authenticator '{}' did not answer: {}", authenticator.name, e.toString());
            return AuthenticatorResponse.ABSTAIN;
        }
    }

    /**
     * Drops the authenticators a closed session registered.
     */
    synchronized void sessionClosed(ServerConnection session) {
        authenticators.removeIf(a -> a.session == session);
    }

    /**
     * A registered authenticator: its session, name and conversation.
     */
    private static final class Authenticator {
        private final ServerConnection session;
        private final String name;
        private final ConversationId cid;

        Authenticator(ServerConnection session, String name, ConversationId cid) {
            this.session = session;
            this.name = name;
            this.cid = cid;
        }
    }
}
