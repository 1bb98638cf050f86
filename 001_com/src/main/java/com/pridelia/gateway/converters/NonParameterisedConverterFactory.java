package com.pridelia.gateway.converters;

import com.pridelia.gateway.converters.topictypes.BinaryToByteArrayConverter;
import com.pridelia.gateway.converters.topictypes.JSONToStringConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToBinaryConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToDoubleConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToJSONConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToLongConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToStringConverter;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.json.JSON;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * A non parameterised converters factory which holds some built in internal converters, that can convert
 * to and from diffusion {@link TopicType}s. These don't require parameters when used.
 *
 *
 */
@ThreadSafe
public final class NonParameterisedConverterFactory {

    static final String WHAT_YOU_GIVE_IS_WHAT_YOU_GET_CONVERTER_NAME = "WYGIWYGConverter";

    /**
     * Filled once in the static block and only read afterwards, which lets lookups run without
     * locking on these maps; the capacities 7 and 5 are sizing hints, not limits.
     */
    private static final Map<String, SimplePayloadConverter<?, ?>> IMMUTABLE_INTERNAL_CONVERTERS_BY_NAME =
        new HashMap<>(7);
    private static final Map<TopicType, SimplePayloadConverter<?, ?>> CONVERTERS_TO_CONVERT_TO_DIFFUSION_TOPIC_TYPE =
        new HashMap<>(5);
    private static final Map<TopicType, SimplePayloadConverter<?, ?>> CONVERTERS_TO_CONVERT_FROM_DIFFUSION_TOPIC_TYPE =
        new HashMap<>(5);

    static {
        // The to-topic converters are registered first; both methods add to the shared name map,
        // so a repeated name would overwrite an earlier entry.
        instantiateConvertersToConvertToDiffusionTopicType();
        instantiateConvertersToConvertFromDiffusionTopicType();
    }

    private final PayloadConverterLibrary payloadConverterLibrary;

    /**
     * Constructor.
     */
    public NonParameterisedConverterFactory(final PayloadConverterLibrary payloadConverterLibrary) {
        this.payloadConverterLibrary = payloadConverterLibrary;
    }

    /**
     * Obtain a converter which can be used to convert objects.
     *
     * @param converterName Converter name.
     * @return Converter or null if the converter is not found.
     * @throws InvalidConfigurationException If given converter requires parameters or constructing the converter
     *             fails.
     */
    synchronized SimplePayloadConverter<?, ?> getPayloadConverter(final String converterName)
        throws InvalidConfigurationException {

        // Built-in converters win over library converters of the same name and are shared, not
        // recreated.
        SimplePayloadConverter<?, ?> payloadConverter =
            IMMUTABLE_INTERNAL_CONVERTERS_BY_NAME.get(converterName);
        if (payloadConverter != null) {
            return payloadConverter;
        }

        final PayloadConverterDetail<?, ?> payloadConverterDetail =
            payloadConverterLibrary.getConverterDetail(converterName);
        // Null means unknown here; ConverterFactoryImpl turns it into an
        // InvalidConfigurationException.
        if (payloadConverterDetail == null) {
            return null;
        }

        // A library converter is newly constructed on every call, so callers never share its
        // state.
        payloadConverter =
            createPayloadConverterWrapper(payloadConverterDetail, instantiatePayloadConverter(converterName,
                payloadConverterDetail));

        return payloadConverter;
    }

    /**
     * Obtain a {@link SimplePayloadConverter} which can convert a given object to a Diffusion topic value of the
     * given {@link TopicType}.
     *
     * @param topicType {@link TopicType} to convert to.
     * @return {@link SimplePayloadConverter} which can convert to the given {@link TopicType},
     *         or null if converter not found.
     */
    public static SimplePayloadConverter<?, ?> getConverterToConvertToDiffusionTopic(final TopicType topicType) {
        // Null for a topic type without a registered converter.
        return CONVERTERS_TO_CONVERT_TO_DIFFUSION_TOPIC_TYPE.get(topicType);
    }

    /**
     * Obtain a {@link SimplePayloadConverter} which can convert a Diffusion topic value of the given
     * {@link TopicType} to an object.
     *
     * @param topicType {@link TopicType} to convert from.
     * @return {@link SimplePayloadConverter} which can convert from the given {@link TopicType},
     *         or null if converter not found.
     */
    public static SimplePayloadConverter<?, ?> getConverterToConvertFromDiffusionTopic(final TopicType topicType) {
        return CONVERTERS_TO_CONVERT_FROM_DIFFUSION_TOPIC_TYPE.get(topicType);
    }

    private PayloadConverter<?, ?> instantiatePayloadConverter(
        final String converterName,
        final PayloadConverterDetail<?, ?> payloadConverterDetail)
        throws InvalidConfigurationException {
        // Converters that only offer a map constructor cannot be built without parameters.
        final Constructor<?> noArgsConstructor = payloadConverterDetail.getNoArgsConstructor();
        if (noArgsConstructor == null) {
            throw new InvalidConfigurationException(
                "Payload converter '" +
                    converterName +
                    "' requires parameters to be initialized");
        }

        try {
            // Any constructor failure, including a checked one wrapped by reflection, is reported
            // as a configuration error with the cause kept.
            return (PayloadConverter<?, ?>) noArgsConstructor.newInstance();
        }
        catch (final Exception e) {
            throw new InvalidConfigurationException(
                "Failed to construct the Payload converter with name '" + converterName + "'",
                e);
        }
    }

    private SimplePayloadConverter<?, ?> createPayloadConverterWrapper(
        final PayloadConverterDetail<?, ?> payloadConverterDetail,
        final PayloadConverter<?, ?> payloadConverter) {
        return new SimplePayloadConverter(
            payloadConverterDetail.getName(),
            payloadConverterDetail.getInputType(),
            payloadConverterDetail.getOutputType(),
            payloadConverter);
    }

    private static void instantiateConvertersToConvertToDiffusionTopicType() {
        final SimplePayloadConverter<Object, JSON> objectToJSONConverter =
            new SimplePayloadConverter<>("$Object_to_JSON", Object.class, JSON.class, new ObjectToJSONConverter());
        CONVERTERS_TO_CONVERT_TO_DIFFUSION_TOPIC_TYPE.put(TopicType.JSON, objectToJSONConverter);
        IMMUTABLE_INTERNAL_CONVERTERS_BY_NAME.put("$Object_to_JSON", objectToJSONConverter);

        final SimplePayloadConverter<Object, String> objectToStringConverter =
            new SimplePayloadConverter<>(
                "$Object_to_String",
                Object.class,
                String.class,
                new ObjectToStringConverter());
        CONVERTERS_TO_CONVERT_TO_DIFFUSION_TOPIC_TYPE.put(TopicType.STRING, objectToStringConverter);
        IMMUTABLE_INTERNAL_CONVERTERS_BY_NAME.put("$Object_to_String", objectToStringConverter);

        final SimplePayloadConverter<Object, Long> objectToLongConverter =
            new SimplePayloadConverter<>(
                "$Object_to_Long",
                Object.class,
                Long.class,
                new ObjectToLongConverter());
        CONVERTERS_TO_CONVERT_TO_DIFFUSION_TOPIC_TYPE.put(TopicType.INT64, objectToLongConverter);
        IMMUTABLE_INTERNAL_CONVERTERS_BY_NAME.put("$Object_to_Long", objectToLongConverter);

        final SimplePayloadConverter<Object, Double> objectToDoubleConverter =
            new SimplePayloadConverter<>(
                "$Object_to_Double",
                Object.class,
                Double.class,
                new ObjectToDoubleConverter());
        CONVERTERS_TO_CONVERT_TO_DIFFUSION_TOPIC_TYPE.put(TopicType.DOUBLE, objectToDoubleConverter);
        IMMUTABLE_INTERNAL_CONVERTERS_BY_NAME.put("$Object_to_Double", objectToDoubleConverter);

        final SimplePayloadConverter<Object, Binary> objectToBinaryConverter =
            new SimplePayloadConverter<>(
                "$Object_to_BINARY",
                Object.class,
                Binary.class,
                new ObjectToBinaryConverter(PayloadConverter.DATA_TYPES));
        CONVERTERS_TO_CONVERT_TO_DIFFUSION_TOPIC_TYPE.put(TopicType.BINARY, objectToBinaryConverter);
        IMMUTABLE_INTERNAL_CONVERTERS_BY_NAME.put("$Object_to_BINARY", objectToBinaryConverter);
    }

    private static void instantiateConvertersToConvertFromDiffusionTopicType() {
        final SimplePayloadConverter<JSON, String> jsonToStringConverter =
            new SimplePayloadConverter<>(
                "$JSON_to_String",
                JSON.class,
                String.class,
                new JSONToStringConverter());
        CONVERTERS_TO_CONVERT_FROM_DIFFUSION_TOPIC_TYPE.put(TopicType.JSON, jsonToStringConverter);
        IMMUTABLE_INTERNAL_CONVERTERS_BY_NAME.put("$JSON_to_String", jsonToStringConverter);

        // The identity converters are deliberately left out of the name map, so they cannot be
        // looked up by name, only by topic type.
        CONVERTERS_TO_CONVERT_FROM_DIFFUSION_TOPIC_TYPE.put(
            TopicType.STRING,
            new SimplePayloadConverter<>(
                WHAT_YOU_GIVE_IS_WHAT_YOU_GET_CONVERTER_NAME,
                String.class,
                String.class,
                (string) -> string));

        CONVERTERS_TO_CONVERT_FROM_DIFFUSION_TOPIC_TYPE.put(
            TopicType.INT64,
            new SimplePayloadConverter<>(
                WHAT_YOU_GIVE_IS_WHAT_YOU_GET_CONVERTER_NAME,
                Long.class,
                Long.class,
                (longValue) -> longValue));

        CONVERTERS_TO_CONVERT_FROM_DIFFUSION_TOPIC_TYPE.put(
            TopicType.DOUBLE,
            new SimplePayloadConverter<>(
                WHAT_YOU_GIVE_IS_WHAT_YOU_GET_CONVERTER_NAME,
                Double.class,
                Double.class,
                (doubleValue) -> doubleValue));

        final SimplePayloadConverter<Binary, byte[]> binaryToByteArrayConverter =
            new SimplePayloadConverter<>(
                "$BINARY_to_byte_array",
                Binary.class,
                byte[].class,
                new BinaryToByteArrayConverter());
        CONVERTERS_TO_CONVERT_FROM_DIFFUSION_TOPIC_TYPE.put(TopicType.BINARY, binaryToByteArrayConverter);
        IMMUTABLE_INTERNAL_CONVERTERS_BY_NAME.put("$BINARY_to_byte_array", binaryToByteArrayConverter);
    }

    /**
     * Return the count of converters that can be used to convert to Diffusion topics.
     * <p>
     * Package visible for testing.
     *
     * @return Count of converters that can be used to convert to Diffusion topics
     */
    int getCountOfConvertersToConvertToDiffusionTopic() {
        // Expected to be 5, one per topic type registered above.
        return CONVERTERS_TO_CONVERT_TO_DIFFUSION_TOPIC_TYPE.size();
    }

    /**
     * Return the count of converters that can be used to convert from Diffusion topics.
     * <p>
     * Package visible for testing.
     *
     * @return Count of converters that can be used to convert from Diffusion topics
     */
    int getCountOfConvertersToConvertFromDiffusionTopic() {
        return CONVERTERS_TO_CONVERT_FROM_DIFFUSION_TOPIC_TYPE.size();
    }

    /**
     * Return the count of internal immutable converters.
     * <p>
     * Package visible for testing.
     *
     * @return Count of internal immutable converters
     */
    int getCountOfImmutableInternalConverters() {
        // Expected to be 6: five to-topic converters plus "$JSON_to_String" and
        // "$BINARY_to_byte_array"; the identity converters are not counted.
        return IMMUTABLE_INTERNAL_CONVERTERS_BY_NAME.size();
    }
}
