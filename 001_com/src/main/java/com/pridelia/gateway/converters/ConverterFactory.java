package com.pridelia.gateway.converters;

import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.Map;

/**
 * A interface for converter factory.
 *
 *
 */
public interface ConverterFactory {

    /**
     * Obtain a {@link SimplePayloadConverter} instance which can convert an input object to an output object.
     *
     * @param payloadConverterName String used to identify a converter.
     * @param parameters {@link Map} of parameters setup for this converter.
     * @return A constructed simple converter.
     * @throws InvalidConfigurationException if a problem occurs while obtaining a converter.
     */
    SimplePayloadConverter<?, ?> getPayloadConverter(
        String payloadConverterName,
        Map<String, Object> parameters) throws InvalidConfigurationException;

    /**
     * Obtain a {@link SimplePayloadConverter} which can convert a given object to a Diffusion topic value using the
     * storage type in {@link TopicType}.
     *
     * @param topicType {@link TopicType} storage type to convert to.
     * @return Converter which converts to the given Diffusion topic type.
     */
    SimplePayloadConverter<?, ?> getConverterToConvertToDiffusionTopic(TopicType topicType);

    /**
     * Obtain a {@link SimplePayloadConverter} which can convert from a Diffusion topic value to an object using the
     * given storage type in {@link TopicType}.
     *
     * @param topicType {@link TopicType} storage type to convert from.
     * @return Converter which converts from the given Diffusion topic type.
     */
    SimplePayloadConverter<?, ?> getConverterToConvertFromDiffusionTopic(TopicType topicType);

    /**
     * Obtain a {@link SimplePayloadConverter} conforming to the given public API {@link PayloadConverter}.
     *
     * @param converter Public API converter.
     * @return Converter which uses the passed payload converter.
     * @throws InvalidConfigurationException if a problem occurs while obtaining a converter.
     */
    SimplePayloadConverter<?, ?> getPayloadConverter(PayloadConverter<?, ?> converter) throws
        InvalidConfigurationException;

}
