/*
 * Protocol 18 fetch queries carry the base fields, then deep branch depth, deep branch limit and
 * the unpublished-delayed-topics flag, in that order on both write and read. Topic sizes are left
 * out of the wire format, so every query this reads has that flag false.
 */
package com.dortaria.diffusion.command.commands.fetch;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readBoolean;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt32;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeBoolean;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeInt32;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * the Protocol 18 {@link FetchQuery} wire format for fetch requests.
 *
 */
@Immutable
@CommandSerialiser(spec = "protocol18-fetch-query", valueType = FetchQuery.class)
public final class Protocol18FetchQuerySerialiser extends AbstractFetchQuerySerialiser {

    @Override
    public void write(OutputStream out, FetchQuery query) throws IOException {
        // Super is called first because the base reader consumes its fields before completeRead
        // reads the three appended ones.
        super.write(out, query);
        writeInt32(out, query.getDeepBranchDepth());
        writeInt32(out, query.getDeepBranchLimit());
        // The flag comes after the two integers and completeRead reads it last, so changing the
        // order here needs the same change there.
        writeBoolean(out, query.isWithUnpublishedDelayedTopics());
    }

    @Override
    protected FetchQuery completeRead(
        InputStream in,
        String selector,
        FetchRange range,
        Set<TopicType> topicTypes,
        boolean withValues,
        boolean withProperties,
        int limit,
        int maximumResultSize) throws IOException {

        int deepBranchDepth = readInt32(in);
        int deepBranchLimit = readInt32(in);
        boolean withUnpublishedDelayedTopics = readBoolean(in);
        // Sizes are not sent in this format, so the last argument is fixed to false.
        return new FetchQuery(selector, range, topicTypes, withValues, withProperties,
                              limit, maximumResultSize,
                              deepBranchDepth,
                              deepBranchLimit,
                              withUnpublishedDelayedTopics,
                              false);
    }
}
