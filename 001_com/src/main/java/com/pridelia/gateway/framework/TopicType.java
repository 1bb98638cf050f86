package com.pridelia.gateway.framework;

import com.dortaria.diffusion.datatype.binary.Binary;

/**
 * The types of Diffusion topic that the gateway framework publishes to and subscribes from.
 * <P>
 * Each constant has the same name as the Diffusion topic type it stands for.
 */
public enum TopicType {

    /**
     * JSON topic, carrying {@link com.dortaria.diffusion.datatype.json.JSON} values.
     */
    JSON(com.dortaria.diffusion.datatype.json.JSON.class),

    /**
     * String topic, carrying {@link String} values.
     */
    STRING(String.class),

    /**
     * 64-bit integer topic, carrying {@link Long} values.
     */
    INT64(Long.class),

    /**
     * Double topic, carrying {@link Double} values.
     */
    DOUBLE(Double.class),

    /**
     * Binary topic, carrying {@link Binary} values.
     */
    BINARY(Binary.class);

    /**
     * The boxed Java class of the topic's values. INT64 maps to Long, so an Integer value is not
     * an instance of it even when the number fits.
     */
    private final Class<?> theDataType;

    /**
     * Each constant supplies its class once here, and the final field keeps that mapping fixed.
     */
    TopicType(Class<?> dataType) {
        theDataType = dataType;
    }

    /**
     * Returns the Java class of the values held by topics of this type.
     *
     * @return the value class
     */
    public Class<?> getDataType() {
        return theDataType;
    }
}
