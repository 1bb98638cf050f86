/*
 * Registers a named authentication handler with the server: it checks both arguments for null and
 * passes them to the authenticator registration given at construction, returning that
 * registration's future unchanged. Apart from the registration held by this class, each call is
 * forwarded on its own, with no other shared state.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.AuthenticatorRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link AuthenticationControl}: registers authenticators through the
 * session's authenticator registration.
 */
@Immutable
public final class AuthenticationControlImpl extends AbstractFeature implements AuthenticationControl {

    /**
     * Assigned once in the constructor and used by every call to setAuthenticationHandler.
     */
    private final AuthenticatorRegistration registration;

    /**
     * Constructor.
     *
     * @param session the session
     * @param internalSession the internal session
     * @param registration the authenticator registration
     */
    public AuthenticationControlImpl(
        Session session,
        InternalSession internalSession,
        AuthenticatorRegistration registration) {
        super(session, internalSession);
        this.registration = registration;
    }

    @Override
    public CompletableFuture<Registration> setAuthenticationHandler(
        String handlerName,
        ControlAuthenticator authenticator) {
        // A null argument throws NullPointerException here, naming the argument, before the
        // registration is reached, so no future is created for it.
        return registration.register(
            Objects.requireNonNull(handlerName, "handlerName is null"),
            Objects.requireNonNull(authenticator, "authenticator is null"));
    }
}
