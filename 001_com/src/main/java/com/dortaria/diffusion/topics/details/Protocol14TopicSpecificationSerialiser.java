package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;

import net.jcip.annotations.Immutable;

/**
 * The serialiser of topic specifications from protocol 14 on: the type code,
 * then the properties as a string map.
 */
@Immutable
public final class Protocol14TopicSpecificationSerialiser extends AbstractTopicSpecificationSerialiser {

    /**
     * Constructor.
     */
    public Protocol14TopicSpecificationSerialiser() {
        // This converter decides which code is written for each topic type, so changing it changes
        // the wire format.
        super(TopicTypeCodes.TOPIC_TYPES.converter());
    }
}
