/*
 * Serialises fetch query results under the protocol 28 spec. It adds no behaviour to its base and
 * only passes the base constructor the protocol 28 topic result serialiser, which writes size
 * information for each topic.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * SERVER_FETCH topic query result serialiser.
 *
 */
@CommandSerialiser(spec = "protocol28-fetch-query-result", valueType = FetchQueryResult.class)
@Immutable
public final class Protocol28FetchQueryResultSerialiser extends AbstractFetchQueryResultSerialiser {

    /**
     * Constructor.
     */
    public Protocol28FetchQueryResultSerialiser(Protocol28FetchTopicResultSerialiser topicResultSerialiser) {
        super(topicResultSerialiser);
    }
}
