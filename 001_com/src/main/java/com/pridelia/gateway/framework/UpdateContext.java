package com.pridelia.gateway.framework;

/**
 * The context of an upstream update that a {@link CustomPublisher} processes.
 * Applications extend this interface with their own details.
 */
public interface UpdateContext {

    /**
     * Returns the Diffusion topic the update is to be published to.
     *
     * @return the topic path
     */
    String getDiffusionTopic();

    /**
     * Returns the properties of the Diffusion topic the update is to be published to.
     *
     * @return the topic properties
     */
    TopicProperties getTopicProperties();
}
