/*
 * Stand-in for the publish/subscribe server: the metrics services (session and topic metric
 * collectors, metric alerts and metrics requests). It is not the real server: it stores the
 * collectors and alerts it is given and answers metrics requests by counting its own sessions and
 * topics.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_METRICS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.LIST_METRIC_ALERTS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.LIST_SESSION_METRIC_COLLECTORS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.LIST_TOPIC_METRIC_COLLECTORS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.PUT_SESSION_METRIC_COLLECTOR;
import static com.dortaria.diffusion.command.services.definition.CommonServices.PUT_TOPIC_METRIC_COLLECTOR;
import static com.dortaria.diffusion.command.services.definition.CommonServices.REMOVE_METRIC_ALERT;
import static com.dortaria.diffusion.command.services.definition.CommonServices.REMOVE_SESSION_METRIC_COLLECTOR;
import static com.dortaria.diffusion.command.services.definition.CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SET_METRIC_ALERT;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.InternalMetrics;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.MetricAlertImpl;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.statistics.MetricSampleCollectionImpl;
import com.dortaria.diffusion.statistics.MetricSampleCollectionList;
import com.dortaria.diffusion.statistics.MetricSampleImpl;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's metrics services. Collectors and alerts are kept by name, a put replacing
 * one of the same name. A metrics request is answered with three collections: the open sessions,
 * the topics, and for each collector the number of sessions or topics it matches, by group.
 */
@ThreadSafe
final class MetricsServices {

    /**
     * The name the stand-in server reports metrics under.
     */
    static final String SERVER_NAME = "stand-in";

    private final ServerState state;

    @GuardedBy("this")
    private final Map<String, Metrics.SessionMetricCollector> sessionCollectors = new TreeMap<>();
    @GuardedBy("this")
    private final Map<String, Metrics.TopicMetricCollector> topicCollectors = new TreeMap<>();
    @GuardedBy("this")
    private final Map<String, InternalMetrics.MetricAlert> alerts = new TreeMap<>();

    MetricsServices(Services services, ServerState state) {
        this.state = state;

        services.on(PUT_SESSION_METRIC_COLLECTOR, (session, collector, reply) -> {
            try {
                SessionFilter.parse(collector.getSessionFilter());
            }
            catch (SessionFilter.InvalidFilter e) {
                reply.respond(new ErrorReportList(
                    Collections.singletonList(new ErrorReport(e.getMessage(), 0, e.getColumn()))));
                return;
            }
            synchronized (this) {
                sessionCollectors.put(collector.getName(), collector);
            }
            reply.respond(ErrorReportList.SUCCESS);
        });
        services.on(LIST_SESSION_METRIC_COLLECTORS, (session, request, reply) -> {
            synchronized (this) {
                reply.respond(new SessionMetricCollectorList(new ArrayList<>(sessionCollectors.values())));
            }
        });
        services.on(REMOVE_SESSION_METRIC_COLLECTOR, (session, name, reply) -> {
            synchronized (this) {
                sessionCollectors.remove(name);
            }
            reply.respond(null);
        });

        services.on(PUT_TOPIC_METRIC_COLLECTOR, (session, collector, reply) -> {
            try {
                state.parseSelector(collector.getTopicSelector());
            }
            catch (IllegalArgumentException e) {
                reply.fail(ErrorReason.INVALID_DATA, "Invalid topic selector: " + e.getMessage());
                return;
            }
            synchronized (this) {
                topicCollectors.put(collector.getName(), collector);
            }
            reply.respond(null);
        });
        services.on(LIST_TOPIC_METRIC_COLLECTORS, (session, request, reply) -> {
            synchronized (this) {
                reply.respond(new TopicMetricCollectorList(new ArrayList<>(topicCollectors.values())));
            }
        });
        services.on(REMOVE_TOPIC_METRIC_COLLECTOR, (session, name, reply) -> {
            synchronized (this) {
                topicCollectors.remove(name);
            }
            reply.respond(null);
        });

        services.on(SET_METRIC_ALERT, (session, request, reply) -> {
            // The stand-in reads no alert language: it only asks for a select statement.
            if (!request.getSpecification().trim().toLowerCase().startsWith("select ")) {
                reply.respond(new SetMetricAlertResult(Collections.singletonList(
                    new ErrorReport("Metric alert specification must start with 'select'", 1, 0))));
                return;
            }
            synchronized (this) {
                alerts.put(request.getName(),
                    new MetricAlertImpl(request.getName(), request.getSpecification(), session.getPrincipal()));
            }
            reply.respond(new SetMetricAlertResult(Collections.emptyList()));
        });
        services.on(LIST_METRIC_ALERTS, (session, request, reply) -> {
            synchronized (this) {
                reply.respond(new ListMetricAlertsResult(new ArrayList<>(alerts.values())));
            }
        });
        services.on(REMOVE_METRIC_ALERT, (session, name, reply) -> {
            synchronized (this) {
                alerts.remove(name);
            }
            reply.respond(null);
        });

        services.on(GET_METRICS, (session, request, reply) -> reply.respond(metrics(request)));
    }

    private MetricsResultImpl metrics(SerializableMetricsRequest request) {
        final Map<String, MetricSampleCollectionList> result = new LinkedHashMap<>();
        if (request.requestType() == SerializableMetricsRequest.RequestType.NAMED_SERVER &&
            !SERVER_NAME.equals(request.getServer())) {
            return new MetricsResultImpl(result);
        }
        final List<Metrics.MetricSampleCollection> collections = new ArrayList<>();
        add(request, collections, "stand_in_sessions", Collections.singletonList(
            sample("stand_in_sessions", Collections.emptyList(), Collections.emptyList(),
                state.getSessions().size())));
        add(request, collections, "stand_in_topics", Collections.singletonList(
            sample("stand_in_topics", Collections.emptyList(), Collections.emptyList(),
                state.topics().size())));
        add(request, collections, "stand_in_session_collector_sessions", sessionCollectorSamples());
        add(request, collections, "stand_in_topic_collector_topics", topicCollectorSamples());
        result.put(SERVER_NAME, new MetricSampleCollectionList(collections));
        return new MetricsResultImpl(result);
    }

    private static void add(SerializableMetricsRequest request, List<Metrics.MetricSampleCollection> collections,
            String name, List<Metrics.MetricSample> samples) {
        final boolean selected = request.getPatternFilter() != null ?
            request.getPatternFilter().matcher(name).matches() :
            request.getFilters().isEmpty() || request.getFilters().contains(name);
        if (selected) {
            collections.add(new MetricSampleCollectionImpl(name, "", Metrics.MetricType.GAUGE, samples));
        }
    }

    /**
     * @return for each session collector and group of its properties, the sessions it matches
     */
    private List<Metrics.MetricSample> sessionCollectorSamples() {
        final List<Metrics.SessionMetricCollector> collectors;
        synchronized (this) {
            collectors = new ArrayList<>(sessionCollectors.values());
        }
        final List<Metrics.MetricSample> samples = new ArrayList<>();
        for (Metrics.SessionMetricCollector collector : collectors) {
            final SessionFilter filter;
            try {
                filter = SessionFilter.parse(collector.getSessionFilter());
            }
            catch (SessionFilter.InvalidFilter e) {
                continue;
            }
            final List<String> labelNames = new ArrayList<>();
            labelNames.add("collector");
            labelNames.addAll(collector.getGroupByProperties());
            final Map<List<String>, Integer> groups = new LinkedHashMap<>();
            for (ServerConnection session : state.getSessions()) {
                if (filter.matches(session.getProperties())) {
                    final List<String> group = new ArrayList<>();
                    group.add(collector.getName());
                    for (String property : collector.getGroupByProperties()) {
                        group.add(session.getProperties().getOrDefault(property, ""));
                    }
                    groups.merge(group, 1, Integer::sum);
                }
            }
            if (groups.isEmpty() && !collector.removesMetricsWithNoMatches()) {
                final List<String> group = new ArrayList<>(Collections.nCopies(labelNames.size(), ""));
                group.set(0, collector.getName());
                groups.put(group, 0);
            }
            addGroups(samples, "stand_in_session_collector_sessions", labelNames, groups, collector.maximumGroups());
        }
        return samples;
    }

    /**
     * @return for each topic collector and group of topics, the topics its selector selects
     */
    private List<Metrics.MetricSample> topicCollectorSamples() {
        final List<Metrics.TopicMetricCollector> collectors;
        synchronized (this) {
            collectors = new ArrayList<>(topicCollectors.values());
        }
        final List<Metrics.MetricSample> samples = new ArrayList<>();
        for (Metrics.TopicMetricCollector collector : collectors) {
            final List<String> labelNames = new ArrayList<>();
            labelNames.add("collector");
            if (collector.groupsByTopicType()) {
                labelNames.add("type");
            }
            if (collector.groupByPathPrefixParts() > 0) {
                labelNames.add("path_prefix");
            }
            final Map<List<String>, Integer> groups = new LinkedHashMap<>();
            for (Topic topic : state.select(state.parseSelector(collector.getTopicSelector()))) {
                final List<String> group = new ArrayList<>();
                group.add(collector.getName());
                if (collector.groupsByTopicType()) {
                    group.add(topic.getSpecification().getType().name());
                }
                if (collector.groupByPathPrefixParts() > 0) {
                    group.add(prefix(topic.getPath(), collector.groupByPathPrefixParts()));
                }
                groups.merge(group, 1, Integer::sum);
            }
            addGroups(samples, "stand_in_topic_collector_topics", labelNames, groups, collector.maximumGroups());
        }
        return samples;
    }

    private static void addGroups(List<Metrics.MetricSample> samples, String name, List<String> labelNames,
            Map<List<String>, Integer> groups, int maximumGroups) {
        int count = 0;
        for (Map.Entry<List<String>, Integer> group : groups.entrySet()) {
            if (maximumGroups > 0 && count++ == maximumGroups) {
                break;
            }
            samples.add(sample(name, labelNames, group.getKey(), group.getValue()));
        }
    }

    private static String prefix(String path, int parts) {
        final String[] segments = path.split("/");
        return String.join("/", Arrays.asList(segments).subList(0, Math.min(parts, segments.length)));
    }

    private static Metrics.MetricSample sample(String name, List<String> labelNames, List<String> labelValues,
            double value) {
        return new MetricSampleImpl(name, labelNames, labelValues, System.currentTimeMillis(), value);
    }
}
