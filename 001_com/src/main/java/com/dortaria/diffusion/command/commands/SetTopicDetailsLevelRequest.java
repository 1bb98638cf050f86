package com.dortaria.diffusion.command.commands;

/**
 * Request to set the level of topic details the server sends with subscription notifications.
 */
public enum SetTopicDetailsLevelRequest {

    /**
     * Topic type only.
     */
    BASIC,

    /**
     * Topic type and schema.
     */
    SCHEMA,

    /**
     * The full topic specification.
     */
    FULL
}
