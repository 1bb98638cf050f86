/*
 * Mutable builder for secondary-acceptor remote server definitions. Its only addition to
 * SecondaryBuilderImpl is build, which validates the name, trims the primary host name and passes
 * them, with the base builder's principal, connection options, missing-topic filter and
 * credentials, to RemoteServerDefinitionImpl.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.servers.RemoteServerDefinitionImpl;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link RemoteServers.SecondaryAcceptor.SecondaryAcceptorBuilder}.
 *
 */
@NotThreadSafe
public final class SecondaryAcceptorBuilderImpl
    extends SecondaryBuilderImpl<RemoteServers.SecondaryAcceptor.SecondaryAcceptorBuilder>
    implements RemoteServers.SecondaryAcceptor.SecondaryAcceptorBuilder {

    /**
     * Constructor.
     *  @param topicSelectors TopicSelectors to create TopicSelector instances
     */
    public SecondaryAcceptorBuilderImpl(TopicSelectors topicSelectors) {
        super(RemoteServers.RemoteServer.Type.SECONDARY_ACCEPTOR, topicSelectors);
    }

    @Override
    public RemoteServers.SecondaryAcceptor build(String name, String primaryHostName) {
        // The name must be non-blank after trimming. The primary host name is only null-checked
        // and trimmed, so a blank host name reaches the definition as an empty string.
        return RemoteServerDefinitionImpl.createSecondaryDefinition(
            RemoteServers.RemoteServer.Type.SECONDARY_ACCEPTOR,
            validateName(name),
            Objects.requireNonNull(primaryHostName, "primaryHostName is null").trim(),
            getPrincipal(),
            getConnectionOptions(),
            getMissingTopicNotificationFilter(),
            getCredentials());
    }
}
