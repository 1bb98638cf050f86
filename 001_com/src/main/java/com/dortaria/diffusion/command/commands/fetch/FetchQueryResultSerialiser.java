package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * the standard {@link FetchQueryResult} wire format for fetch requests.
 *
 */
@Immutable
@CommandSerialiser(spec = "fetch-query-result", valueType = FetchQueryResult.class)
public final class FetchQueryResultSerialiser extends AbstractFetchQueryResultSerialiser {

    /**
     * Constructor.
     */
    public FetchQueryResultSerialiser(
        FetchTopicResultSerialiser topicResultSerialiser) {
        // Fixed to the standard topic result format.
        super(topicResultSerialiser);
    }
}
