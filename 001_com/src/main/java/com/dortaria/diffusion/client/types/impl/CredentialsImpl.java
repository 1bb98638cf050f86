package com.dortaria.diffusion.client.types.impl;

import com.dortaria.diffusion.client.types.Credentials;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Credentials}: a type and a private copy of the
 * bytes.
 */
@Immutable
public final class CredentialsImpl implements Credentials {

    /**
     * The credentials of type {@link Credentials.Type#NONE}.
     */
    public static final Credentials NO_CREDENTIALS = new CredentialsImpl(Type.NONE, new byte[0]);

    private final Type type;
    private final byte[] bytes;

    /**
     * Constructor.
     *
     * @param type the type
     * @param bytes the bytes, copied
     */
    public CredentialsImpl(Type type, byte[] bytes) {
        this.type = Objects.requireNonNull(type, "type is null");
        // The array is cloned, so later changes to the caller's array never alter these
        // credentials; a null array throws NullPointerException.
        this.bytes = bytes.clone();
    }

    /**
     * Create password credentials.
     *
     * @param password the password
     * @return credentials holding the UTF-8 encoding of the password
     */
    public static Credentials password(String password) {
        // An empty password gives zero bytes of type PLAIN_PASSWORD, which is not equal to
        // NO_CREDENTIALS because the types differ.
        return new CredentialsImpl(Type.PLAIN_PASSWORD, password.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public byte[] toBytes() {
        // Each call returns a fresh copy, so callers cannot change the held bytes.
        return bytes.clone();
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + Arrays.hashCode(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only another CredentialsImpl can be equal; the comparison is by type and byte content,
        // matching hashCode.
        if (!(obj instanceof CredentialsImpl)) {
            return false;
        }
        final CredentialsImpl other = (CredentialsImpl) obj;
        return type == other.type && Arrays.equals(bytes, other.bytes);
    }

    /**
     * The bytes are secret, so only the type and length are shown.
     */
    @Override
    public String toString() {
        return "Credentials [" + type + ", " + bytes.length + " bytes]";
    }
}
