package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Definition of the query to perform.
 *
 */
@Immutable
public final class FetchQuery {

    private final String selector;
    private final FetchRange range;
    private final Set<TopicType> topicTypes;
    private final boolean withValues;
    private final boolean withProperties;
    private final int limit;
    private final int maximumResultSize;
    private final int deepBranchDepth;
    private final int deepBranchLimit;
    private final boolean withUnpublishedDelayedTopics;
    private final boolean withSizes;

    /**
     * Constructor.
     *
     * @param selector Topic selector
     * @param range    Range of topics to include
     * @param topicTypes Collection of topic types to include
     * @param withValues Include values
     * @param withProperties Include properties
     * @param limit            Result size limit
     * @param maximumResultSize Maximum supported result size
     * @param deepBranchDepth Maximum depth of topic results to include
     * @param deepBranchLimit Maximum number of additional topic results to include
     * @param withUnpublishedDelayedTopics Include unpublished delayed topics
     * @param withSizes Include topic size information
     */
    public FetchQuery(
            String selector,
            FetchRange range,
            Set<TopicType> topicTypes,
            boolean withValues,
            boolean withProperties,
            int limit,
            int maximumResultSize,
            int deepBranchDepth,
            int deepBranchLimit,
            boolean withUnpublishedDelayedTopics,
            boolean withSizes) {
        // The selector and topic types must not be null; range is not checked, but hashCode and
        // equals call range methods, so a null range makes them throw.
        this.withUnpublishedDelayedTopics = withUnpublishedDelayedTopics;
        this.selector = Objects.requireNonNull(selector);
        this.range = range;
        // The topic types are copied into an EnumSet, so later changes to the caller's set do not
        // affect this query; EnumSet.copyOf throws on an empty set that is not itself an EnumSet.
        this.topicTypes = EnumSet.copyOf(Objects.requireNonNull(topicTypes));
        this.withValues = withValues;
        this.withProperties = withProperties;
        this.limit = limit;
        this.maximumResultSize = maximumResultSize;
        this.deepBranchDepth = deepBranchDepth;
        this.deepBranchLimit = deepBranchLimit;
        this.withSizes = withSizes;
    }

    /**
     * Get the topic selector to match topics against.
     *
     * @return The topic selector
     */
    public String getSelector() {
        return selector;
    }

    /**
     * Get the range to return. No range (UNBOUNDED) results in all the
     * matching topics being returned, if they fit within the maximum result
     * size.
     *
     * @return The range
     */
    public FetchRange getRange() {
        return range;
    }

    /**
     * Get the set of topic types to include.
     *
     * @return Set of topic types
     */
    public Set<TopicType> getTopicTypes() {
        return topicTypes;
    }

    /**
     * Get flag to determine whether or not values are included in the result.
     *
     * @return Flag to determine whether or not to include values
     */
    public boolean isWithValues() {
        return withValues;
    }


    /**
     * Get flag to determine whether or not properties are included in the result.
     *
     * @return Whether or not to include properties
     */
    public boolean isWithProperties() {
        return withProperties;
    }

    /**
     * Get the maximum number of objects to return.
     *
     * @return Maximum results to return
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Get the maximum supported result size.
     *
     * @return Maximum number of results that can be returned to fit within the
     *         maximum wire size
     */
    public int getMaximumResultSize() {
        return maximumResultSize;
    }

    /**
     * Get the maximum depth of children to include, or {@link java.lang.Integer#MAX_VALUE} for unlimited.
     *
     * @return maximum depth of children to include
     */
    public int getDeepBranchDepth() {
        return deepBranchDepth;
    }

    /**
     * Get the maximum number of children to include, or {@link java.lang.Integer#MAX_VALUE} for unlimited.
     *
     * @return maximum number of children to include
     */
    public int getDeepBranchLimit() {
        return deepBranchLimit;
    }

    /**
     * Get whether to include unpublished delayed topics.
     *
     * @return whether to include unpublished topics
     */
    public boolean isWithUnpublishedDelayedTopics() {
        return withUnpublishedDelayedTopics;
    }

    /**
     * Get whether to include topic size information.
     *
     * @return whether to include topic size information
     */
    public boolean isWithSizes() {
        return withSizes;
    }

    /**
     * Every field takes part, matching equals, so queries that differ only in a later protocol's
     * fields are not equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + selector.hashCode();
        result = prime * result + range.hashCode();
        result = prime * result + topicTypes.hashCode();
        result = prime * result + Boolean.hashCode(withValues);
        result = prime * result + Boolean.hashCode(withProperties);
        result = prime * result + limit;
        result = prime * result + maximumResultSize;
        result = prime * result + deepBranchDepth;
        result = prime * result + deepBranchLimit;
        result = prime * result + Boolean.hashCode(withUnpublishedDelayedTopics);
        result = prime * result + Boolean.hashCode(withSizes);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof FetchQuery)) {
            return false;
        }

        FetchQuery other = (FetchQuery) obj;
        return selector.equals(other.selector) &&
            range.equals(other.range) &&
            topicTypes.equals(other.topicTypes) &&
            withValues == other.withValues &&
            withProperties == other.withProperties &&
            limit == other.limit &&
            maximumResultSize == other.maximumResultSize &&
            deepBranchDepth == other.deepBranchDepth &&
            deepBranchLimit == other.deepBranchLimit &&
            withUnpublishedDelayedTopics == other.withUnpublishedDelayedTopics &&
            withSizes == other.withSizes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("FetchQuery ").append(
            "[selector=").append(selector).append(
            ", range=").append(range).append(
            ", topicTypes=").append(topicTypes).append(
            ", withValues=").append(withValues).append(
            ", withProperties=").append(withProperties).append(
            ", limit=").append(limit).append(
            ", maximumResultSize=").append(maximumResultSize).append(
            ", deepBranchDepth=").append(deepBranchDepth).append(
            ", deepBranchLimit=").append(deepBranchLimit).append(
            ", withUnpublishedDelayedTopics=").append(withUnpublishedDelayedTopics).append(
            ", withSizes=").append(withSizes).append(
            ']');

        return sb.toString();
    }
}
