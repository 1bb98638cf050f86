/*
 * Writes and reads protocol 28 fetch queries. The base class handles the common query fields, and
 * four fields are appended after them: deep branch depth, deep branch limit, the unpublished
 * delayed topics flag and the sizes flag. On read, the base hands its decoded fields to
 * completeRead. completeRead then reads the four trailing fields and builds the full FetchQuery.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Fetch Query Serialiser for the Protocol 28 Server Fetch Request.
 *
 */
@CommandSerialiser(spec = "protocol28-fetch-query", valueType = FetchQuery.class)
@Immutable
public class Protocol28FetchQuerySerialiser extends AbstractFetchQuerySerialiser {

    @Override
    public void write(OutputStream output, FetchQuery request) throws IOException {
        // The base fields must come first, because completeRead runs only after the base has
        // consumed them from the stream.
        super.write(output, request);
        EncodedDataCodec.writeInt32(output, request.getDeepBranchDepth());
        EncodedDataCodec.writeInt32(output, request.getDeepBranchLimit());
        EncodedDataCodec.writeBoolean(output, request.isWithUnpublishedDelayedTopics());
        EncodedDataCodec.writeBoolean(output, request.isWithSizes());
    }

    @Override
    protected FetchQuery completeRead(
            InputStream input,
            String selector,
            FetchRange range,
            Set<TopicType> topicTypes,
            boolean withValues,
            boolean withPropertiesIndex,
            int limit,
            int maximumResultSize) throws IOException {
        // These four reads must stay in the same order as the four writes above, two int32 values
        // then two booleans, or each value lands in the wrong field.
        final int deepBranchDepth = EncodedDataCodec.readInt32(input);
        final int deepBranchLimit = EncodedDataCodec.readInt32(input);
        final boolean withUnpublishedDelayedTopics = EncodedDataCodec.readBoolean(input);
        final boolean withSizes = EncodedDataCodec.readBoolean(input);
        return new FetchQuery(
                selector,
                range,
                topicTypes,
                withValues,
                withPropertiesIndex,
                limit,
                maximumResultSize,
                deepBranchDepth,
                deepBranchLimit,
                withUnpublishedDelayedTopics,
                withSizes);
    }

}
