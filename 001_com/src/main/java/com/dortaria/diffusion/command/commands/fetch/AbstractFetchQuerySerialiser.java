/*
 * Writes and reads the fields shared by the fetch query wire formats, in this order: selector,
 * range, topic types, the values and properties flags, limit and maximum result size.
 * Protocol-specific fields follow them. A subclass overrides write to append after calling super,
 * and implements completeRead to read what it appended, in the same order, and build the query.
 */
package com.dortaria.diffusion.command.commands.fetch;

import static com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes.TOPIC_TYPES;
import static com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readBoolean;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt32;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt64;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeBoolean;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeInt32;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeInt64;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeString;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link FetchQuery} wire format for fetch requests.
 *
 */
public abstract class AbstractFetchQuerySerialiser extends AbstractSerialiser<FetchQuery> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(OutputStream out, FetchQuery query) throws IOException {
        writeString(out, query.getSelector());
        writeRange(out, query.getRange());
        // Topic types are sent as one 64-bit bit set built by the converter. readUnchecked decodes
        // it with the TOPIC_TYPES converter, passing UNKNOWN_TOPIC_TYPE as the fallback.
        writeInt64(out, TOPIC_TYPES_WITH_UNKNOWN_CODE.converter().setToLong(query.getTopicTypes()));
        writeBoolean(out, query.isWithValues());
        writeBoolean(out, query.isWithProperties());
        writeInt32(out, query.getLimit());
        writeInt32(out, query.getMaximumResultSize());
    }

    /**
     * A range is written as two limit records, from then to, each led by a presence byte. The
     * UNBOUNDED constant is written as two absent limits.
     */
    private static void writeRange(OutputStream out, FetchRange range) throws IOException {
        if (FetchRange.UNBOUNDED.equals(range)) {
            writeByte(out, (byte) 0);
            writeByte(out, (byte) 0);
        } else {
            writeLimit(out, range.from());
            writeLimit(out, range.to());
        }
    }

    /**
     * A null limit is the single byte 0. Otherwise byte 1 is followed by the path string and the
     * includes-path flag.
     */
    private static void writeLimit(OutputStream out, FetchRange.Limit limit) throws IOException {
        if (limit == null) {
            writeByte(out, (byte) 0);
        } else {
            writeByte(out, (byte) 1);
            writeString(out, limit.path());
            writeBoolean(out, limit.includesPath());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final FetchQuery readUnchecked(InputStream in) throws IOException {
        String selector = readString(in);
        FetchRange range = readRange(in);
        Set<TopicType> topicTypes =
            TOPIC_TYPES.converter().longToSet(readInt64(in), TopicType.UNKNOWN_TOPIC_TYPE);
        boolean withValues = readBoolean(in);
        boolean withProperties = readBoolean(in);
        int limit = readInt32(in);
        int maximumResultSize = readInt32(in);
        // Every base field has been consumed by this point, so the stream is positioned at the
        // first protocol-specific field; a subclass that adds no fields reads nothing from it.
        return completeRead(in, selector, range, topicTypes, withValues, withProperties, limit, maximumResultSize);
    }

    /**
     * Builds the query from the base fields after reading whatever the subclass appended in write.
     * It must read exactly what its write added, or data later on the stream is read at the wrong
     * position.
     */
    protected abstract FetchQuery completeRead(
        InputStream in,
        String selector,
        FetchRange range,
        Set<TopicType> topicTypes,
        boolean withValues,
        boolean withProperties,
        int limit,
        int maximumResultSize) throws IOException;

    private static FetchRange readRange(InputStream in) throws IOException {
        FetchRange.Limit fromLimit = readLimit(in);
        FetchRange.Limit toLimit = readLimit(in);
        // Two absent limits map back to the shared UNBOUNDED constant, so an unbounded range comes
        // back equal to that constant.
        if (fromLimit == null && toLimit == null) {
            return FetchRange.UNBOUNDED;
        }
        return new FetchRange(fromLimit, toLimit);
    }

    private static FetchRange.Limit readLimit(InputStream in) throws IOException {
        byte option = readByte(in);
        // Only 0 means absent; any other byte value is read as a present limit.
        if (option == 0) {
            return null;
        } else {
            return new FetchRange.Limit(readString(in), readBoolean(in));
        }
    }
}
