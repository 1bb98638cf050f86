package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

/**
 * Decides whether a session may connect with a principal and credentials.
 */
public interface Authenticator {

    /**
     * Processes an authentication request; the callback must be called exactly once.
     *
     * @param principal the principal
     * @param credentials the credentials
     * @param sessionProperties the properties of the session
     * @param proposedProperties the properties the client proposes
     * @param callback receives the decision
     */
    void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        Callback callback);

    /**
     * Receives the decision of an authenticator.
     */
    interface Callback {

        /**
         * Allows the session, with properties to add or change.
         *
         * @param properties the properties
         */
        void allow(Map<String, String> properties);

        /**
         * Allows the session.
         */
        void allow();

        /**
         * Leaves the decision to the next authenticator.
         */
        void abstain();

        /**
         * Denies the session.
         */
        void deny();
    }
}
