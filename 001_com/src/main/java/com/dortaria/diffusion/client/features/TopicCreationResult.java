package com.dortaria.diffusion.client.features;

/**
 * The result of an operation that creates a topic when none exists.
 */
public enum TopicCreationResult {

    /**
     * A new topic was created.
     */
    CREATED,

    /**
     * A topic with the same specification already existed.
     */
    EXISTS
}
