package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * {@link TopicAddRequest} serialiser registered under "protocol14-topic-add-request". The specification uses the protocol
 * 14 specification encoding.
 */
@Immutable
@CommandSerialiser(spec = "protocol14-topic-add-request", valueType = TopicAddRequest.class)
public final class Protocol14TopicAddRequestSerialiser extends AbstractTopicAddRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser the topic specification serialiser
     */
    public Protocol14TopicAddRequestSerialiser(Protocol14TopicSpecificationSerialiser specificationSerialiser) {
        // Identical to the protocol 12 serialiser apart from the registered spec name, so the wire
        // format is the same.
        super(specificationSerialiser);
    }
}
