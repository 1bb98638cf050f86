/*
 * Mutable builder for primary-initiator remote server definitions. The only setting it adds to its
 * base builder is a retry delay, which defaults to 1000. build validates and trims the name, URL
 * list and connector, then passes them with the current delay to RemoteServerDefinitionImpl.
 * Nothing is cleared after build, so the same settings carry into later builds until reset is
 * called.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.servers.RemoteServerDefinitionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link RemoteServers.PrimaryInitiator.PrimaryInitiatorBuilder}.
 *
 */
@NotThreadSafe
public final class PrimaryInitiatorBuilderImpl
    extends RemoteServerBuilderImpl<RemoteServers.PrimaryInitiator.PrimaryInitiatorBuilder>
    implements RemoteServers.PrimaryInitiator.PrimaryInitiatorBuilder {

    /**
     * The default, which reset restores.
     */
    private int theRetryDelay = 1000;

    public PrimaryInitiatorBuilderImpl() {
        super(RemoteServers.RemoteServer.Type.PRIMARY_INITIATOR);
    }

    @Override
    public RemoteServers.PrimaryInitiator.PrimaryInitiatorBuilder retryDelay(int delay) {
        // Zero is accepted; only negative values are rejected.
        if (delay < 0) {
            throw new IllegalArgumentException("delay is invalid");
        }
        theRetryDelay = delay;
        return this;
    }

    @Override
    public RemoteServers.PrimaryInitiator.PrimaryInitiatorBuilder reset() {
        // Restores the retry delay to its default, the only state this class holds.
        theRetryDelay = 1000;
        return this;
    }

    @Override
    public RemoteServers.PrimaryInitiator build(String name, List<String> urls, String connector) {
        // Arguments are evaluated left to right, so a bad name is reported before bad URLs, and
        // bad URLs before a bad connector.
        return RemoteServerDefinitionImpl.createPrimaryDefinition(
            validateName(name),
            validateUrls(Objects.requireNonNull(urls, "urls is null")),
            theRetryDelay,
            validateConnector(connector));
    }

    private List<String> validateUrls(List<String> urls) {
        if (urls.isEmpty()) {
            throw new IllegalArgumentException("urls is empty");
        }
        // A new list of trimmed URLs is returned, so the caller's list is never modified. Each
        // entry must use WebSocket transport and, for this type, must not be secure, or the whole
        // build fails.
        List<String> newUrls = new ArrayList<>(urls.size());
        for (String url : urls) {
            newUrls.add(validateUrl(url));
        }
        return newUrls;
    }

    private static String validateConnector(String connector) {
        // Leading and trailing whitespace is removed, and a connector that is blank after trimming
        // is rejected.
        String trimmedName = Objects.requireNonNull(connector, "connector is null").trim();
        if (trimmedName.length() == 0) {
            throw new IllegalArgumentException("Non whitespace connector must be supplied");
        }
        return trimmedName;
    }
}
