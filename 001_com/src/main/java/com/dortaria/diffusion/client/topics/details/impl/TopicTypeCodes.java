package com.dortaria.diffusion.client.topics.details.impl;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Various codes pertaining to topic types.
 *
 */
public enum TopicTypeCodes {

    /**
     * Mapping from type codes to topic types, with unmapped codes converted to
     * {@link TopicType#UNKNOWN_TOPIC_TYPE}.
     */
    TOPIC_TYPES(allCodes()
        .unmapped(TopicType.UNKNOWN_TOPIC_TYPE)
    ),

    /**
     * Mapping from type codes to topic types, including a code for
     * {@link TopicType#UNKNOWN_TOPIC_TYPE}.
     */
    TOPIC_TYPES_WITH_UNKNOWN_CODE(allCodes()
    );

    /**
     * Type code of a stateless topic.
     */
    public static final byte STATELESS = 1;

    /**
     * Type code of a slave topic.
     */
    public static final byte SLAVE = 7;

    /**
     * Type code of a routing topic.
     */
    public static final byte ROUTING = 12;

    /**
     * Topic types and their codes.
     */
    private static EnumConverter.Builder<TopicType> allCodes() {
        // Each bimap pairs a wire code with a topic type in both directions; changing a number
        // alters what is read from and written to the wire. Codes 14 to 21 do not overlap the
        // STATELESS, SLAVE and ROUTING constants.
        return new EnumConverter.Builder<>(TopicType.class)
            .bimap(14, TopicType.BINARY)
            .bimap(15, TopicType.JSON)
            .bimap(16, TopicType.TIME_SERIES)
            .bimap(17, TopicType.STRING)
            .bimap(18, TopicType.INT64)
            .bimap(19, TopicType.DOUBLE)
            .bimap(20, TopicType.RECORD_V2)
            .bimap(21, TopicType.UNKNOWN_TOPIC_TYPE);
    }

    /**
     * The converter.
     */
    private EnumConverter<TopicType> converter;

    /**
     * Constructor.
     *
     * @param tConverter
     *            - an {@link EnumConverter.Builder}
     */
    TopicTypeCodes(EnumConverter.Builder<TopicType> tConverter) {
        // The builder is consumed once per constant, and allCodes() supplies each constant with
        // its own fresh builder.
        converter = tConverter.build();
    }

    /**
     * @return the converter
     */
    public EnumConverter<TopicType> converter() {
        return converter;
    }
}
