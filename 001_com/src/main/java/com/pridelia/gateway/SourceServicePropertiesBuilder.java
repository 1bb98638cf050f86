/*
 * Collects payload converters in call order, an optional topic type and an update mode, then
 * build() chains the converters into one internal converter and returns an immutable
 * SourceServicePropertiesImpl. When no topic type is set, build() derives it: JSON with no
 * converters, otherwise from the output class of the last converter. With converters present,
 * build() checks that the last output class is a supported topic value type and matches the topic
 * type, then clears the list. Builder state is shared across calls without locking, so one
 * instance belongs to one thread.
 */
package com.pridelia.gateway;

import com.pridelia.gateway.converters.ConverterFactory;
import com.pridelia.gateway.converters.SimplePayloadConverter;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.UpdateMode;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder for {@link SourceServicePropertiesImpl}.
 */
@NotThreadSafe
final class SourceServicePropertiesBuilder
    implements ServicePropertiesBuilder, SourceHandler.SourceServiceProperties.Builder {

    private final ConverterFactory theConverterFactory;
    private TopicType theTopicType;
    private InternalPayloadConverter<?, ?> internalPayloadConverter;
    private UpdateMode theUpdateMode;
    /**
     * Kept in the order added; only the last converter's output type decides the topic type and
     * the checks in build().
     */
    private final LinkedList<SimplePayloadConverter<?, ?>> converters;

    SourceServicePropertiesBuilder(ConverterFactory converterFactory) {
        converters = new LinkedList<>();
        theConverterFactory = converterFactory;
        // A null topic type means "derive it in build()".
        theTopicType = null;
        internalPayloadConverter = null;
        // STREAMING applies unless updateMode is called.
        theUpdateMode = UpdateMode.STREAMING;
    }

    @Override
    public SourceHandler.SourceServiceProperties.Builder topicType(TopicType topicType) {
        this.theTopicType = topicType;
        return this;
    }

    @Override
    public SourceHandler.SourceServiceProperties.Builder payloadConverter(String name)
        throws InvalidConfigurationException {
        return payloadConverter(name, null);
    }

    @Override
    public SourceHandler.SourceServiceProperties.Builder payloadConverter(String name, Map<String, Object> parameters)
        throws InvalidConfigurationException {
        // A null name is skipped silently, whereas the PayloadConverter overload throws on null.
        if (name == null) {
            // A converter without a name is ignored
            return this;
        }

        // The factory turns the name and its parameters (null from the one-argument overload) into
        // a converter appended to the end of the chain.
        converters.add(theConverterFactory.getPayloadConverter(name, parameters));
        return this;
    }

    @Override
    public SourceHandler.SourceServiceProperties.Builder payloadConverter(PayloadConverter<?, ?> converter)
        throws InvalidConfigurationException {
        if (converter == null) {
            throw new InvalidConfigurationException("'converter' is null");
        }

        converters.add(theConverterFactory.getPayloadConverter(converter));
        return this;
    }

    @Override
    public SourceHandler.SourceServiceProperties.Builder updateMode(UpdateMode updateMode) {
        this.theUpdateMode = Objects.requireNonNull(updateMode, "updateMode is null");
        return this;
    }

    @Override
    public SourceHandler.SourceServiceProperties build() throws InvalidConfigurationException {
        // Example: with no topic type set and a last converter whose output is String, the type
        // becomes STRING; an output class outside the lookup table gives null here, which the
        // support check below then rejects.
        if (theTopicType == null) {
            if (converters.isEmpty()) {
                theTopicType = TopicType.JSON;
            } else {
                theTopicType = TopicUtils.classTypeToTopicType(converters.getLast().getOutputType());
            }
        }

        if (!converters.isEmpty()) {
            internalPayloadConverter = InternalPayloadConverterFactory.create(converters);

            // The support check must come first: checkPayloadConversionIsCompatible skips a null
            // topic type, so an unsupported output with a derived null type would otherwise pass.
            checkConversionOutputTypeIsDiffusionTopicType(internalPayloadConverter.getOutputType());
            checkPayloadConversionIsCompatible(theTopicType);

            // After clearing, a later build() with no new converters reuses the internal converter
            // and topic type kept in the fields from this build.
            converters.clear();
        }

        return new SourceServicePropertiesImpl(
            theTopicType, internalPayloadConverter, theUpdateMode);
    }

    /**
     * Example: topic type JSON with a last converter producing String maps to STRING, differs, and
     * throws; a null topic type is never rejected here.
     */
    private void checkPayloadConversionIsCompatible(TopicType topicType) throws InvalidConfigurationException {
        Class<?> outputType = internalPayloadConverter.getOutputType();
        if (topicType != null && !topicType.equals(TopicUtils.classTypeToTopicType(outputType))) {
            throw new InvalidConfigurationException("The specified topic type '" + topicType +
                "' is incompatible with the output created by the last converter in the list '" +
                internalPayloadConverter.getNames() + "' whose type is '" + outputType.getName() + "'");
        }
    }

    /**
     * Only classes in the supported set (JSON, String, Long, Double, Binary) pass; any other
     * output class throws.
     */
    private void checkConversionOutputTypeIsDiffusionTopicType(Class<?> outputType)
        throws InvalidConfigurationException {
        if (!TopicUtils.isTopicType(outputType)) {
            throw new InvalidConfigurationException("The last converter in the payload converter list '" +
                internalPayloadConverter.getNames() + "' creates unsupported Diffusion value type '" +
                outputType.getName() + "' as output type");
        }
    }
}
