package com.dortaria.diffusion.client.types;

/**
 * The credentials that a session presents to authenticate itself.
 */
public interface Credentials {

    /**
     * @return the type of the credentials
     */
    Type getType();

    /**
     * @return a copy of the raw bytes of the credentials
     */
    byte[] toBytes();

    /**
     * The type of credentials.
     */
    enum Type {
        /**
         * No credentials.
         */
        NONE,

        /**
         * A plain text password, UTF-8 encoded.
         */
        PLAIN_PASSWORD,

        /**
         * Bytes that only a custom authenticator interprets.
         */
        CUSTOM
    }

    /**
     * Factory of {@link Credentials}.
     */
    interface Factory {

        /**
         * @return credentials of type {@link Type#NONE}
         */
        Credentials noCredentials();

        /**
         * @param password the password
         * @return credentials of type {@link Type#PLAIN_PASSWORD}
         */
        Credentials password(String password);

        /**
         * @param bytes the bytes
         * @return credentials of type {@link Type#CUSTOM}
         */
        Credentials custom(byte[] bytes);
    }
}
