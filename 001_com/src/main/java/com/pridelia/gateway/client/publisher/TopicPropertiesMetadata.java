package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.InternalPayloadConverter;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds key properties of publish topics
 *
 * @param <T> Java type representing topic
 */
@ThreadSafe
public final class TopicPropertiesMetadata<T> {

    private final Class<T> clazz;
    private final InternalPayloadConverter<?, T> payloadConverter;
    private final TopicSpecification topicSpecification;

    /**
     * Constructor
     *
     * @param clazz Java type representing topic
     * @param payloadConverter the converter associated with the topic
     * @param topicSpecification topic specification
     */
    TopicPropertiesMetadata(Class<T> clazz,
                            InternalPayloadConverter<?, T> payloadConverter,
                            TopicSpecification topicSpecification) {
        this.clazz = clazz;
        this.payloadConverter = payloadConverter;
        this.topicSpecification = topicSpecification;
    }

    /**
     * @return Java type representing topic
     */
    Class<T> getClazz() {
        return clazz;
    }

    /**
     * @return the converter associated with the topic
     */
    InternalPayloadConverter<?, T> getPayloadConverter() {
        return payloadConverter;
    }

    /**
     * @return Topic specification
     */
    TopicSpecification getTopicSpecification() {
        return topicSpecification;
    }
}
