/*
 * Collects a principal, credentials, connection options and a missing-topic-notification filter
 * over several calls, then builds a secondary-initiator remote server definition in create. The
 * settings stay after create until reset restores the defaults, so reusing the builder carries
 * them into the next definition. The filter is checked with the given topic selectors as it is
 * set. Instances are marked not thread-safe.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.servers.RemoteServerDefinitionImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Deprecated builder for backwards compatible RemoteServerDefinitions.
 *
 */
@NotThreadSafe
public final class DeprecatedRemoteServerBuilder
implements RemoteServers.RemoteServer.Builder {

    /**
     * Used only to check a filter by parsing it.
     */
    private final TopicSelectors theTopicSelectors;
    /**
     * Empty principal and no credentials are the defaults, and reset restores them.
     */
    private String thePrincipal = "";
    private Credentials theCredentials = CredentialsImpl.NO_CREDENTIALS;
    /**
     * The builder works on its own HashMap, so later changes to a map the caller supplied do not
     * reach it.
     */
    private Map<RemoteServers.RemoteServer.ConnectionOption, String> theConnectionOptions = new HashMap<>();
    /**
     * Null means no missing-topic-notification filter.
     */
    private String theMissingTopicNotificationFilter = null;

    /**
     * Constructor.
     *
     * @param topicSelectors  topic selectors to validate filters.
     */
    public DeprecatedRemoteServerBuilder(TopicSelectors topicSelectors) {
        theTopicSelectors = topicSelectors;
    }

    @Override
    public RemoteServers.RemoteServer.Builder principal(String principal) {
        thePrincipal = Objects.requireNonNull(principal, "principal is null");
        return this;
    }

    @Override
    public RemoteServers.RemoteServer.Builder credentials(Credentials credentials) {
        theCredentials = Objects.requireNonNull(credentials, "credentials is null");
        return this;
    }

    @Override
    public RemoteServers.RemoteServer.Builder connectionOptions(
        Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions) {
        theConnectionOptions = new HashMap<>(Objects.requireNonNull(connectionOptions, "connectionOptions is null"));
        return this;
    }

    @Override
    public RemoteServers.RemoteServer.Builder connectionOption(
        RemoteServers.RemoteServer.ConnectionOption connectionOption,
        String value) {
        // A null value removes the option instead of storing it; a null option throws in both
        // branches.
        if (value == null) {
            theConnectionOptions.remove(Objects.requireNonNull(connectionOption, "connectionOption is null"));
        } else {
            theConnectionOptions.put(
                Objects.requireNonNull(connectionOption, "connectionOption is null"),
                Objects.requireNonNull(value, "value is null")
            );
        }
        return this;
    }

    @Override
    public RemoteServers.RemoteServer.Builder missingTopicNotificationFilter(String filter) {
        // Null skips validation and clears the filter. An invalid filter throws an
        // IllegalArgumentException wrapping the parse error, and the earlier filter is kept.
        if (filter != null) {
            try {
                theTopicSelectors.parse(filter);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("filter is invalid", ex);
            }
        }
        theMissingTopicNotificationFilter = filter;
        return this;
    }

    @Override
    public RemoteServers.RemoteServer.Builder reset() {
        thePrincipal = "";
        theCredentials = CredentialsImpl.NO_CREDENTIALS;
        // A fresh map replaces the old one, so any map already handed to create is left untouched.
        theConnectionOptions = new HashMap<>();
        theMissingTopicNotificationFilter = null;
        return this;
    }

    @Override
    public RemoteServers.RemoteServer create(String name, String url) {
        // Name and url are trimmed and must not then be empty: "  s1 " becomes "s1", while "   "
        // throws IllegalArgumentException.
        final String trimmedName = Objects.requireNonNull(name, "name is null").trim();
        if (trimmedName.length() == 0) {
            throw new IllegalArgumentException(
                "Non whitespace name must be supplied");
        }
        final String trimmedUrl = Objects.requireNonNull(url, "url is null").trim();
        if (trimmedUrl.length() == 0) {
            throw new IllegalArgumentException(
                "Non whitespace url must be supplied");
        }
        // The type is always SECONDARY_INITIATOR, and the builder's current fields are passed as
        // they stand.
        return RemoteServerDefinitionImpl.createSecondaryDefinition(
            RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR,
            trimmedName,
            trimmedUrl,
            thePrincipal,
            theConnectionOptions,
            theMissingTopicNotificationFilter,
            theCredentials);
    }
}
