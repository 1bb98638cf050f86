/*
 * Protocol 17 fetch queries extend the base format with the deep branch depth and deep branch
 * limit. Both are written after the base fields, and completeRead reads them back in the same
 * order.
 */
package com.dortaria.diffusion.command.commands.fetch;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt32;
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
 * the Protocol 17 {@link FetchQuery} wire format for fetch requests.
 *
 */
@Immutable
@CommandSerialiser(spec = "protocol17-fetch-query", valueType = FetchQuery.class)
public final class Protocol17FetchQuerySerialiser extends AbstractFetchQuerySerialiser {

    @Override
    public void write(OutputStream out, FetchQuery query) throws IOException {
        // The base fields must come first because readUnchecked reads them before calling
        // completeRead.
        super.write(out, query);
        writeInt32(out, query.getDeepBranchDepth());
        writeInt32(out, query.getDeepBranchLimit());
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
        // The reader takes depth then limit, the order write uses. Both values are used as sent,
        // with no substitution for zero.
        int deepBranchDepth = readInt32(in);
        int deepBranchLimit = readInt32(in);
        // This format has no field for unpublished delayed topics or sizes, so both are false.
        return new FetchQuery(selector, range, topicTypes, withValues, withProperties,
                              limit, maximumResultSize,
                              deepBranchDepth,
                              deepBranchLimit,
                              false,
                              false);
    }
}
