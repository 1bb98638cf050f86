package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.utils.Base64;

import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/**
 * Carries credentials in the text of a handshake header or parameter. A password is sent as its
 * text; custom credentials are sent Base64 encoded after a {@code '\u0001'} marker.
 */
@Immutable
public final class Protocol4CredentialsTunnel {

    /**
     * The instance.
     */
    public static final Protocol4CredentialsTunnel INSTANCE = new Protocol4CredentialsTunnel();

    private static final char CUSTOM_MARKER = '\u0001';

    private Protocol4CredentialsTunnel() {
    }

    /**
     * @param credentials the credentials
     * @return the credentials as text
     */
    public String encodeAsString(Credentials credentials) {
        switch (credentials.getType()) {
        case NONE:
            return "";
        case PLAIN_PASSWORD:
            return new String(credentials.toBytes(), StandardCharsets.UTF_8);
        default:
            return CUSTOM_MARKER + Base64.encode(credentials.toBytes());
        }
    }

    /**
     * @param text the text written by {@link #encodeAsString(Credentials)}, or null
     * @return the credentials
     */
    public Credentials decode(String text) {
        if (text == null || text.isEmpty()) {
            return CredentialsImpl.NO_CREDENTIALS;
        }
        if (text.charAt(0) == CUSTOM_MARKER) {
            return new CredentialsImpl(Credentials.Type.CUSTOM, Base64.decode(text.substring(1)));
        }
        return CredentialsImpl.password(text);
    }
}
