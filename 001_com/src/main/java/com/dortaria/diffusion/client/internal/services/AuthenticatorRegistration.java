package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;

import java.util.concurrent.CompletableFuture;

/**
 * Registers authenticators with the server.
 */
public interface AuthenticatorRegistration {

    /**
     * @param name the authenticator name
     * @param authenticator the authenticator
     * @return the registration, once the server has accepted it
     */
    CompletableFuture<Registration> register(String name, AuthenticationControl.ControlAuthenticator authenticator);
}
