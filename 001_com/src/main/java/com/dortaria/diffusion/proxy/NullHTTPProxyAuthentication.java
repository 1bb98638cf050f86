/*
 * Supplies a proxy authentication that never answers a challenge. createHandler returns one shared
 * handler that always replies null, so HTTPProxyNegotiator fails with a "requires authentication"
 * error when the proxy sends a 407.
 */
package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;

import net.jcip.annotations.Immutable;

/**
 * No proxy authentication: challenges are not answered.
 */
@Immutable
public final class NullHTTPProxyAuthentication implements HTTPProxyAuthentication {

    /**
     * The instance.
     */
    public static final HTTPProxyAuthentication INSTANCE = new NullHTTPProxyAuthentication();

    /**
     * Stateless, so the same handler serves every session.
     */
    private static final ChallengeHandler HANDLER = challengeHeaders -> null;

    private NullHTTPProxyAuthentication() {
    }

    @Override
    public ChallengeHandler createHandler(SessionAttributes sessionAttributes) {
        return HANDLER;
    }

    @Override
    public String toString() {
        return "NullHTTPProxyAuthentication";
    }
}
