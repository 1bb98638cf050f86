package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import java.io.InputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * the Protocol 15 {@link FetchQuery} wire format for fetch requests.
 *
 */
@Immutable
@CommandSerialiser(spec = "protocol15-fetch-query", valueType = FetchQuery.class)
public final class Protocol15FetchQuerySerialiser extends AbstractFetchQuerySerialiser {

    /**
     * {@inheritDoc}
     */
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
        // A limit of zero means no limit in this protocol version
        return new FetchQuery(selector, range, topicTypes, withValues, withProperties,
                              limit == 0 ? Integer.MAX_VALUE : limit, maximumResultSize,
                              Integer.MAX_VALUE,
                              Integer.MAX_VALUE,
                              false,
                              false);
    }
}
