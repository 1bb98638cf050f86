package com.dortaria.diffusion.client.session.proxy;

import com.dortaria.diffusion.client.session.SessionAttributes;

import java.util.Map;

/**
 * Authentication of a session with an HTTP proxy through which it connects.
 *
 * @see ProxyAuthenticationFactory
 */
public interface HTTPProxyAuthentication {

    /**
     * Create a handler for the challenges of the proxy, used for the
     * connections of one session.
     *
     * @param sessionAttributes the attributes of the session
     * @return a new challenge handler
     */
    ChallengeHandler createHandler(SessionAttributes sessionAttributes);

    /**
     * Answers the authentication challenges of an HTTP proxy.
     */
    interface ChallengeHandler {

        /**
         * Respond to a challenge (a 407 response) from the proxy.
         *
         * @param challengeHeaders the headers of the proxy's response, with
         *        lower case names
         * @return the headers to add to the repeated request, or null if the
         *         challenge cannot be answered
         */
        Map<String, String> respond(Map<String, String> challengeHeaders);
    }
}
