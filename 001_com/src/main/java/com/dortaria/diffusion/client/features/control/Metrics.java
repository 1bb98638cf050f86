package com.dortaria.diffusion.client.features.control;

import com.dortaria.diffusion.client.session.Feature;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

/**
 * Feature that manages the metric collectors of the server and fetches its metrics.
 */
public interface Metrics extends Feature {

    /**
     * Adds or replaces a session metric collector.
     *
     * @param collector the collector
     * @return a future that completes when the server has stored the collector
     */
    CompletableFuture<?> putSessionMetricCollector(SessionMetricCollector collector);

    /**
     * Lists the session metric collectors.
     *
     * @return a future that completes with the collectors
     */
    CompletableFuture<List<SessionMetricCollector>> listSessionMetricCollectors();

    /**
     * Removes a session metric collector.
     *
     * @param name the collector name
     * @return a future that completes when the collector is removed
     */
    CompletableFuture<?> removeSessionMetricCollector(String name);

    /**
     * Adds or replaces a topic metric collector.
     *
     * @param collector the collector
     * @return a future that completes when the server has stored the collector
     */
    CompletableFuture<?> putTopicMetricCollector(TopicMetricCollector collector);

    /**
     * Lists the topic metric collectors.
     *
     * @return a future that completes with the collectors
     */
    CompletableFuture<List<TopicMetricCollector>> listTopicMetricCollectors();

    /**
     * Removes a topic metric collector.
     *
     * @param name the collector name
     * @return a future that completes when the collector is removed
     */
    CompletableFuture<?> removeTopicMetricCollector(String name);

    /**
     * Starts a request for metrics.
     *
     * @return a new request for all metrics of all servers
     */
    MetricsRequest metricsRequest();

    /**
     * The common properties of metric collectors.
     */
    interface MetricCollector {

        /**
         * @return the collector name
         */
        String getName();

        /**
         * @return whether the collector exports its metrics to Prometheus
         */
        boolean exportsToPrometheus();

        /**
         * @return the maximum number of groups the collector maintains
         */
        int maximumGroups();
    }

    /**
     * A collector of metrics for the sessions that match a filter.
     */
    interface SessionMetricCollector extends MetricCollector {

        /**
         * @return the session filter
         */
        String getSessionFilter();

        /**
         * @return the session properties the metrics are grouped by
         */
        List<String> getGroupByProperties();

        /**
         * @return whether metrics of groups that no longer match are removed
         */
        boolean removesMetricsWithNoMatches();

        /**
         * Builder of session metric collectors.
         */
        interface Builder {

            /**
             * @param export whether to export to Prometheus
             * @return this builder
             */
            Builder exportToPrometheus(boolean export);

            /**
             * @param limit the maximum number of groups
             * @return this builder
             */
            Builder maximumGroups(int limit);

            /**
             * @param propertyName a session property to group by
             * @return this builder
             */
            Builder groupByProperty(String propertyName);

            /**
             * @param propertyNames the session properties to group by
             * @return this builder
             */
            Builder groupByProperties(List<String> propertyNames);

            /**
             * @param remove whether to remove metrics with no matches
             * @return this builder
             */
            Builder removeMetricsWithNoMatches(boolean remove);

            /**
             * Restores the defaults.
             *
             * @return this builder
             */
            Builder reset();

            /**
             * @param name the collector name
             * @param sessionFilter the session filter
             * @return a new collector
             */
            SessionMetricCollector create(String name, String sessionFilter);
        }
    }

    /**
     * A collector of metrics for the topics that match a selector.
     */
    interface TopicMetricCollector extends MetricCollector {

        /**
         * @return the topic selector
         */
        String getTopicSelector();

        /**
         * @return whether metrics are grouped by topic type
         */
        boolean groupsByTopicType();

        /**
         * @return whether metrics are grouped by topic view
         */
        boolean groupsByTopicView();

        /**
         * @return the number of leading path parts metrics are grouped by, 0 for none
         */
        int groupByPathPrefixParts();

        /**
         * Builder of topic metric collectors.
         */
        interface Builder {

            /**
             * @param export whether to export to Prometheus
             * @return this builder
             */
            Builder exportToPrometheus(boolean export);

            /**
             * @param limit the maximum number of groups
             * @return this builder
             */
            Builder maximumGroups(int limit);

            /**
             * @param group whether to group by topic type
             * @return this builder
             */
            Builder groupByTopicType(boolean group);

            /**
             * @param parts the number of leading path parts to group by
             * @return this builder
             */
            Builder groupByPathPrefixParts(int parts);

            /**
             * @param group whether to group by topic view
             * @return this builder
             */
            Builder groupByTopicView(boolean group);

            /**
             * Restores the defaults.
             *
             * @return this builder
             */
            Builder reset();

            /**
             * @param name the collector name
             * @param topicSelector the topic selector
             * @return a new collector
             */
            TopicMetricCollector create(String name, String topicSelector);
        }
    }

    /**
     * The type of a metric.
     */
    enum MetricType {
        /** A monotonically increasing value. */
        COUNTER,
        /** A value that can go up and down. */
        GAUGE,
        /** Information about the target. */
        INFO,
        /** A histogram of samples. */
        HISTOGRAM,
        /** A histogram of gauge samples. */
        GAUGE_HISTOGRAM,
        /** A set of states. */
        STATE_SET,
        /** A summary of samples. */
        SUMMARY,
        /** Unknown type. */
        UNKNOWN
    }

    /**
     * A single sample of a metric.
     */
    interface MetricSample {

        /**
         * @return the sample name
         */
        String getName();

        /**
         * @return the label names, in the order of {@link #getLabelValues()}
         */
        List<String> getLabelNames();

        /**
         * @return the label values
         */
        List<String> getLabelValues();

        /**
         * @return the timestamp, if any
         */
        Optional<Long> getTimestamp();

        /**
         * @return the value
         */
        double getValue();
    }

    /**
     * The samples of one metric.
     */
    interface MetricSampleCollection {

        /**
         * @return the metric name
         */
        String getName();

        /**
         * @return the metric type
         */
        MetricType getType();

        /**
         * @return the unit of measurement
         */
        String getUnit();

        /**
         * @return the samples
         */
        List<MetricSample> getSamples();
    }

    /**
     * A request for metrics, built fluently; each method returns a new request.
     */
    interface MetricsRequest {

        /**
         * @param server the name of the server to ask
         * @return a new request
         */
        MetricsRequest server(String server);

        /**
         * @return a new request that asks only the connected server
         */
        MetricsRequest currentServer();

        /**
         * @param filters the metric names to fetch
         * @return a new request
         */
        MetricsRequest filter(Set<String> filters);

        /**
         * @param filter the pattern metric names must match
         * @return a new request
         */
        MetricsRequest filter(Pattern filter);

        /**
         * Sends the request.
         *
         * @return a future that completes with the result
         */
        CompletableFuture<MetricsResult> fetch();
    }

    /**
     * The result of a metrics request.
     */
    interface MetricsResult {

        /**
         * @return the names of the servers that supplied metrics
         */
        Set<String> getServerNames();

        /**
         * @param serverName the server name
         * @return the metrics of that server, empty if none
         */
        List<MetricSampleCollection> getMetrics(String serverName);
    }
}
