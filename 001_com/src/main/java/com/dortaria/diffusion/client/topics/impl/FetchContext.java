package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * What a {@link FetchRequestImpl} needs from the session: the fetch service,
 * the selector parser, the data types and the message size limit.
 */
@Immutable
public final class FetchContext {

    /**
     * All fields are final and set only by the constructor; the objects they refer to are not
     * copied.
     */
    private final ServiceReference<FetchQuery, FetchQueryResult> service;
    private final TopicSelectorParser selectorParser;
    private final TopicTypeToDataType topicTypeToDataType;
    /**
     * Stored as given; this class makes no range check, so zero or negative values pass through
     * unchanged.
     */
    private final int maximumMessageSize;
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param service the fetch query service
     * @param selectorParser the topic selector parser
     * @param topicTypeToDataType the topic type to data type mapping
     * @param maximumMessageSize the maximum size of a message the session receives
     * @param dataTypes the data types
     */
    public FetchContext(
        ServiceReference<FetchQuery, FetchQueryResult> service,
        TopicSelectorParser selectorParser,
        TopicTypeToDataType topicTypeToDataType,
        int maximumMessageSize,
        DataTypes dataTypes) {

        // Each argument is stored as given, with no null checks; a null shows up only when its
        // accessor's result is used.
        this.service = service;
        this.selectorParser = selectorParser;
        this.topicTypeToDataType = topicTypeToDataType;
        this.maximumMessageSize = maximumMessageSize;
        this.dataTypes = dataTypes;
    }

    /**
     * @return the fetch query service
     */
    public ServiceReference<FetchQuery, FetchQueryResult> service() {
        return service;
    }

    /**
     * @return the topic selector parser
     */
    public TopicSelectorParser selectorParser() {
        return selectorParser;
    }

    /**
     * @return the topic type to data type mapping
     */
    public TopicTypeToDataType topicTypeToDataType() {
        return topicTypeToDataType;
    }

    /**
     * @return the maximum size of a message the session receives
     */
    public int getMaximumMessageSize() {
        return maximumMessageSize;
    }

    /**
     * @return the data types
     */
    public DataTypes getDataTypes() {
        return dataTypes;
    }
}
