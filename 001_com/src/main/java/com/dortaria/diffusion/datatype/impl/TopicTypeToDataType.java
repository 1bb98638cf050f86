package com.dortaria.diffusion.datatype.impl;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.EnumMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Maps each topic type that has a data type to that data type.
 */
@Immutable
public final class TopicTypeToDataType {

    private final Map<TopicType, DataType<?>> dataTypes = new EnumMap<>(TopicType.class);

    /**
     * Constructor.
     *
     * @param dataTypes the data types to map to
     */
    public TopicTypeToDataType(DataTypes dataTypes) {
        // Only these six names are mapped. Every other topic type gets null from get.
        for (String name : new String[] {
            DataTypes.BINARY_DATATYPE_NAME,
            DataTypes.DOUBLE_DATATYPE_NAME,
            DataTypes.INT64_DATATYPE_NAME,
            DataTypes.JSON_DATATYPE_NAME,
            DataTypes.RECORD_V2_DATATYPE_NAME,
            DataTypes.STRING_DATATYPE_NAME}) {
            this.dataTypes.put(DataTypesImpl.toTopicType(name), dataTypes.getByName(name));
        }
    }

    /**
     * Return the data type of a topic type.
     *
     * @param topicType the topic type
     * @return the data type, or null if the topic type has none (time series and unknown topics)
     */
    public DataType<?> get(TopicType topicType) {
        // EnumMap.get returns null for a null key rather than throwing.
        return dataTypes.get(topicType);
    }
}
