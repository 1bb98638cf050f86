/*
 * Writes a topic specification as one type byte followed by its properties, and reads that form
 * back. On read, the type byte is mapped to a topic type, a property count follows, and each
 * key/value pair is passed through that type's normaliser; pairs it maps to null are dropped, so a
 * read specification holds no default values.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Topic Specification Serialiser.
 *
 */
@Immutable
abstract class AbstractTopicSpecificationSerialiser extends AbstractSerialiser<TopicSpecification> {

    private final EnumConverter<TopicType> typeConverter;

    AbstractTopicSpecificationSerialiser(EnumConverter<TopicType> typeConverter) {
        this.typeConverter = typeConverter;
    }

    @Override
    public final void write(OutputStream out, TopicSpecification value) throws IOException {
        // Any value passed to write must be a TopicSpecificationImpl, or the cast on the next line
        // fails.
        EncodedDataCodec.writeByte(out, typeConverter.toByte(value.getType()));
        ((TopicSpecificationImpl) value).serialiseProperties(out);
    }

    @Override
    protected final TopicSpecificationImpl readUnchecked(InputStream in) throws IOException {
        final byte typeByte = EncodedDataCodec.readByte(in);
        // An unrecognised byte becomes UNKNOWN_TOPIC_TYPE, whose normaliser returns null for every
        // key, so all of its properties are discarded.
        final TopicType type = typeConverter.fromByte(typeByte, TopicType.UNKNOWN_TOPIC_TYPE);
        final int n = EncodedDataCodec.readInt32(in);
        if (n == 0) {
            return new TopicSpecificationImpl(type);
        }
        if (n < 0) {
            // A negative count is rejected before any pair is read.
            throw new IOException("Invalid property count " + n);
        }

        final TopicPropertyNormalisers.Normaliser normaliser = TopicPropertyNormalisers.NORMALISERS.normaliserFor(type);
        final Map<String, String> properties = new HashMap<>();
        for (int i = 0; i < n; ++i) {
            final String k = EncodedDataCodec.readString(in);
            final String v = EncodedDataCodec.readString(in);
            // For a STRING topic, PERSISTENT "true" normalises to null (its default) and is
            // skipped, while "false" is kept.
            final String normalisedValue = normaliser.normaliseValue(k, v);
            if (normalisedValue != null) {
                properties.put(k, normalisedValue);
            }
        }

        // The protected constructor is used because the values are already normalised.
        return new TopicSpecificationImpl(Collections.unmodifiableMap(properties), type);
    }

}
