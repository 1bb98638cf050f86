/*
 * Immutable value holding a source service's topic type, optional chained payload converter and
 * update mode, as built by SourceServicePropertiesBuilder. Converter names are read through the
 * converter, or are an empty list when none is set. Equality and hashing cover all three fields.
 */
package com.pridelia.gateway;

import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.UpdateMode;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link InternalSourceServiceProperties}.
 */
@Immutable
public final class SourceServicePropertiesImpl
    implements InternalSourceServiceProperties {

    private final TopicType theTopicType;
    /**
     * Null when the builder received no converters; getPayloadConverterNames then returns an empty
     * list.
     */
    private final InternalPayloadConverter<?, ?> payloadConverter;
    private final UpdateMode theUpdateMode;

    /**
     * Constructor.
     *
     * @param topicType        the topic type
     * @param payloadConverter the payload converter
     * @param updateMode       the update mode
     */
    SourceServicePropertiesImpl(
            final TopicType topicType,
            final InternalPayloadConverter<?, ?> payloadConverter,
            final UpdateMode updateMode) {
        // Stored unchecked; the shown builder always supplies a non-null topic type (JSON or
        // derived) and a non-null update mode (STREAMING or a checked value).
        theTopicType = topicType;
        this.payloadConverter = payloadConverter;
        theUpdateMode = updateMode;
    }

    @Override
    public TopicType getTopicType() {
        return theTopicType;
    }

    @Override
    public List<String> getPayloadConverterNames() {
        return payloadConverter == null ? Collections.emptyList() : payloadConverter.getNames();
    }

    @Override
    public InternalPayloadConverter<?, ?> getPayloadConverter() {
        return payloadConverter;
    }

    @Override
    public UpdateMode getUpdateMode() {
        return theUpdateMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theTopicType, payloadConverter, theUpdateMode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourceServicePropertiesImpl)) {
            return false;
        }
        SourceServicePropertiesImpl other = (SourceServicePropertiesImpl) obj;

        // Enums are compared by identity and converters with Objects.equals, so two instances
        // without a converter are equal when the other fields match.
        return theTopicType == other.theTopicType &&
            Objects.equals(payloadConverter, other.payloadConverter) &&
            theUpdateMode == other.theUpdateMode;
    }

    @Override
    public String toString() {
        // Prints converter names rather than the converter object.
        return "SourceServiceProperties [" + "TopicType=" + theTopicType + ", PayloadConverterNames="
            + getPayloadConverterNames() + ", UpdateMode=" + theUpdateMode + "]";
    }
}
