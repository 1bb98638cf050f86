package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * {@link TopicAddRequest} serialiser registered under "protocol12-topic-add-request". The specification uses the protocol
 * 14 specification encoding.
 */
@Immutable
@CommandSerialiser(spec = "protocol12-topic-add-request", valueType = TopicAddRequest.class)
public final class Protocol12TopicAddRequestSerialiser extends AbstractTopicAddRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification serialiser
     */
    public Protocol12TopicAddRequestSerialiser(Protocol14TopicSpecificationSerialiser specificationSerialiser) {
        // Takes the same protocol 14 specification serialiser as
        // Protocol14TopicAddRequestSerialiser, so both specs encode a request identically.
        super(specificationSerialiser);
    }
}
