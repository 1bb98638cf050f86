package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.session.SessionAttributes;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Base implementation of {@link RemoteServers.RemoteServer.RemoteServerBuilder}.
 *
 */
@NotThreadSafe
abstract class RemoteServerBuilderImpl<B> implements RemoteServers.RemoteServer.RemoteServerBuilder<B> {
    /**
     * The type is fixed at construction. It decides which URL rules validateUrl applies.
     */
    private final RemoteServers.RemoteServer.Type theType;

    /**
     * Constructor.
     *
     * @param type type of builder
     */
    RemoteServerBuilderImpl(RemoteServers.RemoteServer.Type type) {
        theType = type;
    }

    /**
     * Returns the type of the builder.
     *
     * @return the type
     */
    protected final RemoteServers.RemoteServer.Type getType() {
        return theType;
    }

    @Override
    public final String toString() {
        return theType + " Builder";
    }

    /**
     * Utility method to validate a name.
     *
     * @param name to validate
     *
     * @return the trimmed name
     */
    static String validateName(String name) {
        // A null name gives NullPointerException, and a blank name is rejected. For example "
        // east " becomes "east".
        String trimmedName = Objects.requireNonNull(name, "name is null").trim();
        if (trimmedName.length() == 0) {
            throw new IllegalArgumentException("Non whitespace name must be supplied");
        }
        return trimmedName;
    }

    /**
     * Utility method to validate a URL.
     *
     * @param url to validate
     *
     * @return the trimmed URL
     */
    /* package */ String validateUrl(String url) {
        // The URL is trimmed before parsing, but error messages quote it as supplied.
        String trimmedUrl = Objects.requireNonNull(url, "url is null").trim();

        // Check URL validity
        DiffusionURI uri = DiffusionURI.parse(trimmedUrl);

        // Only WebSocket transport is accepted, whatever the builder type.
        if (uri.getTransport() != SessionAttributes.Transport.WEBSOCKET) {
            throw new IllegalArgumentException("Transport for url " + url + " must be ws");
        }

        // Secure URLs are rejected only for primary initiators. Other builder types accept them.
        if (theType == RemoteServers.RemoteServer.Type.PRIMARY_INITIATOR && uri.isSecure()) {
            throw new IllegalArgumentException("Invalid url " + url +
                " - secure connection not supported for primary initiator connections");
        }

        return trimmedUrl;
    }
}
