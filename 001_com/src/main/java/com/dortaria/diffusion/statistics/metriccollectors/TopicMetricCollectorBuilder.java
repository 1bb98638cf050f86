/*
 * Collects settings for topic metric collectors and builds immutable TopicMetricCollectorImpl
 * instances through create. Setters mutate the builder and return it for chaining, and reset
 * restores the defaults. create checks the selector text by parsing it with the injected
 * TopicSelectors before building. It then stores the original string, not the parsed form.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.topics.TopicSelectors;

import java.util.Objects;

/**
 * This class is for creation of {@link Metrics.TopicMetricCollector}
 * instances. Fields can be pre-set before creating
 * a new {@link Metrics.TopicMetricCollector} using the
 * {@link #create(String, String)} method.
 */
public final class TopicMetricCollectorBuilder
    implements Metrics.TopicMetricCollector.Builder {

    /**
     * Used only to check selector syntax in create. The parsed result is never kept.
     */
    private final TopicSelectors topicSelectors;
    private boolean exportToPrometheus = false;
    private int maximumGroups = Integer.MAX_VALUE;
    private boolean groupByTopicType = false;
    private int groupByPathPrefixParts = 0;
    /**
     * Only the protocol 24 and 16 readers supply this value, and both set it to false.
     */
    private boolean groupByTopicView = false;

    /**
     * Constructor.
     *
     * @param topicSelectors Topic Selector implementation.
     */
    public TopicMetricCollectorBuilder(TopicSelectors topicSelectors) {
        this.topicSelectors = topicSelectors;
    }

    @Override
    public Metrics.TopicMetricCollector.Builder exportToPrometheus(boolean export) {
        exportToPrometheus = export;
        return this;
    }

    @Override
    public Metrics.TopicMetricCollector.Builder maximumGroups(int limit) {
        // There is no range check here. The superclass constructor rejects values below 1 when
        // create runs.
        maximumGroups = limit;
        return this;
    }

    @Override
    public Metrics.TopicMetricCollector.Builder groupByTopicType(boolean group) {
        groupByTopicType = group;
        return this;
    }

    @Override
    public Metrics.TopicMetricCollector.Builder groupByPathPrefixParts(int parts) {
        // There is no range check here or in the collector constructor, and the default is 0.
        groupByPathPrefixParts = parts;
        return this;
    }

    @Override
    public Metrics.TopicMetricCollector.Builder groupByTopicView(boolean group) {
        groupByTopicView = group;
        return this;
    }

    @Override
    public Metrics.TopicMetricCollector.Builder reset() {
        exportToPrometheus = false;
        maximumGroups = Integer.MAX_VALUE;
        groupByTopicType = false;
        groupByPathPrefixParts = 0;
        groupByTopicView = false;
        return this;
    }

    @Override
    public Metrics.TopicMetricCollector create(String name, String topicSelector) {
        try {
            // The selector is checked before the name. If both are null, the NullPointerException
            // names topicSelector, and it is not caught, because only IllegalArgumentException is.
            topicSelectors.parse(Objects.requireNonNull(
                topicSelector,
                "topicSelector is null"
            ));
        } catch (IllegalArgumentException ex) {
            // Rethrows with a fixed message and keeps the parser's exception as the cause.
            throw new IllegalArgumentException("topicSelector is invalid", ex);
        }
        // Passes the selector as the caller gave it; the name is null-checked only at this point.
        return new TopicMetricCollectorImpl(
            Objects.requireNonNull(name, "name is null"),
            exportToPrometheus,
            maximumGroups,
            topicSelector,
            groupByTopicType,
            groupByPathPrefixParts,
            groupByTopicView
        );
    }
}
