package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;

import net.jcip.annotations.Immutable;

/**
 * {@link Metrics.TopicMetricCollector} implementation.
 * <P>
 * This collector samples topics that match the specified topic selector.
 * <P>
 * Topics for which value metrics are to be collected are grouped by the
 * following parameters: first by path up to the specified level; secondly,
 * optionally, by topic type; and, thirdly, optionally, by topic view.
 * <P>
 * Each first-level grouping is therefore further divided into two levels of
 * grouping if either {@code groupByTopicType} or {@code groupByTopicView} is
 * {@code true}.
 * <P>
 * An aggregation function is calculated from each group.
 */
@Immutable
public final class TopicMetricCollectorImpl extends AbstractMetricCollector implements Metrics.TopicMetricCollector {

    /**
     * Held as given; the constructor does not check for null.
     */
    private final String topicSelector;
    private final boolean groupByTopicType;
    private final int groupByPathPrefixParts;
    private final boolean groupByTopicView;

    /**
     * Constructor.
     * 
     * @param name The name for the collector
     * @param exportToPrometheus {@code true} if this service should be exposed
     *                           by Prometheus.
     * @param maximumGroups maximum number of groups to generate. One group per
     *                      set of paths.
     * @param topicSelector a topic selector expression
     * @param groupByTopicType whether to group sampled topics by topic type
     * @param groupByPathPrefixParts the length of the path prefix on which
     *                               grouping happens
     * @param groupByTopicView whether to include a group for each topic view on
     *                         each path.
     * @throws IllegalArgumentException  if the groupByPathPrefixParts parameter
     *                                   is negative.
     */
    public TopicMetricCollectorImpl(String name,
            boolean exportToPrometheus,
            int maximumGroups,
            String topicSelector,
            boolean groupByTopicType,
            int groupByPathPrefixParts,
            boolean groupByTopicView)
            throws IllegalArgumentException {

        // The superclass is built before the prefix-length check, so its own argument checks run
        // first and a negative groupByPathPrefixParts is only reported once they pass.
        super(name, exportToPrometheus, maximumGroups);
        this.groupByTopicView = groupByTopicView;
        // Zero is accepted; only negative prefix lengths are rejected.
        if (groupByPathPrefixParts < 0) {
            throw new IllegalArgumentException(
                    "groupByPathPrefixParts must be non-negative: "
                            + groupByPathPrefixParts);
        }
        this.topicSelector = topicSelector;
        this.groupByTopicType = groupByTopicType;
        this.groupByPathPrefixParts = groupByPathPrefixParts;
    }

    /**
     * Returns a topic selector expression that defines which topics the
     * collector will collect metrics for.
     */
    @Override
    public String getTopicSelector() {
        return topicSelector;
    }

    /**
     * Whether collected metrics should be grouped according to topic type.
     * <P>
     * If {@code true} collected metrics within a level-one group will be
     * grouped according to the topic type of the topic from which the metric
     * was collected.
     */
    @Override
    public boolean groupsByTopicType() {
        return groupByTopicType;
    }

    /**
     * Whether collected metrics should be grouped according to topic view.
     * <P>
     * If {@code true} collected metrics within a level-one group will be
     * grouped according to the topic view that selected the topic from which
     * the metric was collected.
     */
    @Override
    public boolean groupsByTopicView() {
        return groupByTopicView;
    }

    /**
     * Returns the length of the topic path prefix by which the collector groups
     * metrics (to a possible maximum of {@link #maximumGroups}).
     * 
     * @return The topic path-prefix length
     */
    @Override
    public int groupByPathPrefixParts() {
        return groupByPathPrefixParts;
    }

    /**
     * Mixes the superclass hash with every field that equals compares, so equal collectors always
     * share a hash code. topicSelector must be non-null or this throws.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + topicSelector.hashCode();
        result = 31 * result + groupByPathPrefixParts;
        result = 31 * result + Boolean.hashCode(groupByTopicType);
        result = 31 * result + Boolean.hashCode(groupByTopicView);
        return result;
    }

    /**
     * Equality covers the superclass fields plus all four fields here. Because of the instanceof
     * test and the final class, only another TopicMetricCollectorImpl can match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TopicMetricCollectorImpl)) {
            return false;
        }
        final TopicMetricCollectorImpl other = (TopicMetricCollectorImpl)o;
        // topicSelector.equals throws if this collector's selector is null; the other's may be
        // null and just compares unequal.
        return super.equalFields(other)
                && topicSelector.equals(other.topicSelector)
                && groupByPathPrefixParts == other.groupByPathPrefixParts
                && groupByTopicType == other.groupByTopicType
                && groupByTopicView == other.groupByTopicView;
    }

    /**
     * Adds this class's fields to the superclass text, with the flags listed before the prefix
     * length.
     */
    @Override
    public String toString() {
        return super.toString()
                + ", topicSelector="
                + topicSelector
                + ", groupByTopicType="
                + groupByTopicType
                + ", groupByTopicView="
                + groupByTopicView
                + ", groupByPathPrefixParts="
                + groupByPathPrefixParts;
    }
}
