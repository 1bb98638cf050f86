/*
 * Reads and writes the Protocol 16 fetch query, which has only the base fields. Unlike the
 * Protocol 15 reader, this one passes the limit through unchanged, so a zero limit stays zero.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import java.io.InputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * the Protocol 16 {@link FetchQuery} wire format for fetch requests.
 *
 */
@Immutable
@CommandSerialiser(spec = "protocol16-fetch-query", valueType = FetchQuery.class)
public final class Protocol16FetchQuerySerialiser extends AbstractFetchQuerySerialiser {

    @Override
    protected FetchQuery completeRead(
        InputStream in,
        String selector,
        FetchRange range,
        Set<TopicType> topicTypes,
        boolean withValues,
        boolean withProperties,
        int limit,
        int maximumResultSize) {
        // Fields absent from this format get defaults. Branch depth and branch limit are
        // Integer.MAX_VALUE, which FetchQuery documents as unlimited, and unpublished delayed
        // topics and sizes are false.
        return new FetchQuery(selector, range, topicTypes, withValues, withProperties,
                              limit, maximumResultSize,
                              Integer.MAX_VALUE,
                              Integer.MAX_VALUE,
                              false,
                              false);
    }
}
