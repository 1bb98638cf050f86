/*
 * Builds secondary initiator server definitions: principal, credentials, connection options and a
 * missing topic notification filter are collected through the setters of SecondaryBuilderImpl,
 * then build hands their current values, with the name and URL passed through validateName and
 * validateUrl, to RemoteServerDefinitionImpl.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryInitiator;
import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryInitiator.SecondaryInitiatorBuilder;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.servers.RemoteServerDefinitionImpl;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builds instances of server definitions of type {@link Type#SECONDARY_INITIATOR}
 *
 */
@NotThreadSafe
public final class SecondaryInitiatorBuilderImpl extends
    SecondaryBuilderImpl<SecondaryInitiatorBuilder> implements SecondaryInitiatorBuilder {

    /**
     * Constructor
     *
     * @param topicSelectors the TopicSelectors use to parse paths
     */
    public SecondaryInitiatorBuilderImpl(TopicSelectors topicSelectors) {
        // With the type fixed to SECONDARY_INITIATOR, validateOption in the base class does not
        // apply the acceptor-only restrictions, so every connection option may be set here.
        super(Type.SECONDARY_INITIATOR, topicSelectors);
    }

    @Override
    public SecondaryInitiator build(String name, String url) {
        // build does not reset the builder, so repeated calls reuse the same settings until reset
        // or a setter changes them.
        return RemoteServerDefinitionImpl.createSecondaryDefinition(
            Type.SECONDARY_INITIATOR,
            validateName(name),
            validateUrl(url),
            getPrincipal(),
            getConnectionOptions(),
            getMissingTopicNotificationFilter(),
            getCredentials());
    }

}
