package com.dortaria.diffusion.client.topics.details;

/**
 * The different basic topic types supported by the Diffusion API.
 */
public enum TopicType {

    /**
     * JSON topics maintain a JSON value.
     */
    JSON,

    /**
     * Binary topics maintain a binary data value.
     */
    BINARY,

    /**
     * Record topics maintain structured data values.
     */
    RECORD_V2,

    /**
     * Topic values are double precision floats.
     */
    DOUBLE,

    /**
     * Topic values are 64 bit integers.
     */
    INT64,

    /**
     * Topics maintain a string value.
     */
    STRING,

    /**
     * A time series topic represents an append-only stream of time-ordered events.
     */
    TIME_SERIES,

    /**
     * Represents an unknown topic type.
     */
    UNKNOWN_TOPIC_TYPE;
}
