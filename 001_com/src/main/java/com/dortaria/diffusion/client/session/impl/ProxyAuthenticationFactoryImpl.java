/*
 * Builds HTTP proxy basic authentication. The header value is computed once from the user name and
 * password, and each handler created from it answers at most one Basic challenge.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.utils.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Creates proxy authentication schemes; basic authentication answers a {@code Basic} challenge
 * with a {@code Proxy-Authorization} header.
 */
@Immutable
public final class ProxyAuthenticationFactoryImpl implements ProxyAuthenticationFactory {

    @Override
    public HTTPProxyAuthentication basic(String username, String password) {
        final String credentials = Objects.requireNonNull(username, "username is null") + ':' +
            Objects.requireNonNull(password, "password is null");
        // For example, user name u and password p give the text u:p, whose UTF-8 bytes are
        // Base64-encoded after the Basic prefix. An empty name or password is accepted; only null
        // is rejected.
        final String value = "Basic " + Base64.encode(credentials.getBytes(StandardCharsets.UTF_8));
        // The session attributes are not used. Every handler gets the same header value but its
        // own answered flag.
        return attributes -> new BasicChallengeHandler(value);
    }

    /**
     * Answers the first {@code Basic} challenge; a repeated challenge means the credentials were
     * refused.
     */
    private static final class BasicChallengeHandler implements HTTPProxyAuthentication.ChallengeHandler {
        private final String value;
        private boolean answered;

        BasicChallengeHandler(String value) {
            this.value = value;
        }

        @Override
        public synchronized Map<String, String> respond(Map<String, String> challengeHeaders) {
            final String challenge = challengeHeaders.get("proxy-authenticate");
            // Header names arrive in lower case and the scheme test ignores case, so both "basic
            // realm=x" and "BASIC" match. After one answer, this handler returns null for every
            // later challenge.
            if (answered || challenge == null || !challenge.toLowerCase(Locale.ROOT).startsWith("basic")) {
                return null;
            }
            answered = true;
            return Collections.singletonMap("Proxy-Authorization", value);
        }
    }

    @Override
    public String toString() {
        return "ProxyAuthenticationFactory";
    }
}
