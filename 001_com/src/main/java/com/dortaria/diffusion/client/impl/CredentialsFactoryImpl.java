/*
 * Builds Credentials values for the public factory: the shared no-credentials instance, a
 * password, or custom bytes, rejecting a null argument with a NullPointerException before any
 * object is built.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Credentials.Factory}.
 */
@Immutable
public final class CredentialsFactoryImpl implements Credentials.Factory {

    @Override
    public Credentials noCredentials() {
        // Every call returns the same shared constant.
        return CredentialsImpl.NO_CREDENTIALS;
    }

    @Override
    public Credentials password(String password) {
        return CredentialsImpl.password(Objects.requireNonNull(password, "password is null"));
    }

    @Override
    public Credentials custom(byte[] bytes) {
        return new CredentialsImpl(Credentials.Type.CUSTOM, Objects.requireNonNull(bytes, "bytes is null"));
    }
}
