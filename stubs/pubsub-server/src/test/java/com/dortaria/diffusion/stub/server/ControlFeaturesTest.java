/*
 * Tests of the client library's metrics, remote server, time series, topic notification, topic
 * view and session tree features and system pings, against the stand-in for the
 * publish/subscribe server.
 */
package com.dortaria.diffusion.stub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.features.control.InternalMetrics;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.features.control.topics.views.TopicViews;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.datatype.Bytes;

/**
 * Each feature is used through the client's own feature class from a session opened against the
 * stand-in server started in-process.
 */
class ControlFeaturesTest {

    private PubSubServer server;
    private Session session;

    @BeforeEach
    void start() throws Exception {
        server = new PubSubServer(0, Map.of("admin", "password"));
        session = Diffusion.sessions().principal("admin").password("password")
            .open("ws://localhost:" + server.getPort());
    }

    @AfterEach
    void stop() throws Exception {
        session.close();
        server.close();
    }

    private static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(5, TimeUnit.SECONDS);
    }

    /**
     * @return the failure as the API exception its error reason stands for
     */
    private static Throwable apiCause(ExecutionException e) {
        return ErrorReasonException.toApiException(e.getCause());
    }

    @Test
    void systemPingsAtTheAnnouncedPeriodKeepAnIdleSessionAndTheirAbsenceLosesIt() throws Exception {
        try (PubSubServer pinging = new PubSubServer(0, Map.of("admin", "password"), 500)) {
            final Session idle = Diffusion.sessions().principal("admin").password("password")
                .open("ws://localhost:" + pinging.getPort());
            final BlockingQueue<Session.State> states = new LinkedBlockingQueue<>();
            idle.addListener((s, oldState, newState) -> states.add(newState));

            // The client takes twice the announced period without a ping as a lost connection
            assertNull(states.poll(3, TimeUnit.SECONDS));
            pinging.getState().getSessions().clear();
            assertEquals(Session.State.RECOVERING_RECONNECT, states.poll(3, TimeUnit.SECONDS));
            idle.close();
        }
    }

    @Test
    void metricCollectorsAlertsAndMetrics() throws Exception {
        final InternalMetrics metrics = session.feature(InternalMetrics.class);
        get(metrics.putSessionMetricCollector(Diffusion.newSessionMetricCollectorBuilder()
            .groupByProperty("$Principal").create("by-principal", "all")));
        get(metrics.putTopicMetricCollector(Diffusion.newTopicMetricCollectorBuilder()
            .groupByTopicType(true).create("sensors", "?sensors//")));
        get(session.feature(TopicControl.class).addTopic("sensors/a", Diffusion.newTopicSpecification(TopicType.STRING)));
        get(session.feature(TopicControl.class).addTopic("sensors/b", Diffusion.newTopicSpecification(TopicType.INT64)));

        assertEquals(List.of("by-principal"), names(get(metrics.listSessionMetricCollectors())));
        assertEquals(List.of("sensors"), names(get(metrics.listTopicMetricCollectors())));
        final ExecutionException invalid = assertThrows(ExecutionException.class, () ->
            get(metrics.putSessionMetricCollector(Diffusion.newSessionMetricCollectorBuilder().create("bad", "$Principal is"))));
        assertInstanceOf(com.dortaria.diffusion.client.features.InvalidFilterException.class, invalid.getCause());

        get(metrics.setMetricAlert("many-sessions", "select stand_in_sessions into topic alerts/sessions where value > 5"));
        final InternalMetrics.MetricAlert alert = get(metrics.listMetricAlerts()).get(0);
        assertEquals("many-sessions", alert.getName());
        assertEquals("admin", alert.getPrincipal());

        final Metrics.MetricsResult result = get(metrics.metricsRequest()
            .filter(java.util.regex.Pattern.compile("stand_in_.*collector.*")).fetch());
        final List<Metrics.MetricSampleCollection> collections = result.getMetrics(MetricsServices.SERVER_NAME);
        assertEquals(2, collections.size());
        final Metrics.MetricSample sessions = collections.get(0).getSamples().get(0);
        assertEquals(List.of("collector", "$Principal"), sessions.getLabelNames());
        assertEquals(List.of("by-principal", "admin"), sessions.getLabelValues());
        assertEquals(1.0, sessions.getValue());
        assertEquals(List.of("sensors/STRING=1.0", "sensors/INT64=1.0"), collections.get(1).getSamples().stream()
            .map(s -> String.join("/", s.getLabelValues()) + "=" + s.getValue()).collect(Collectors.toList()));

        get(metrics.removeSessionMetricCollector("by-principal"));
        get(metrics.removeTopicMetricCollector("sensors"));
        get(metrics.removeMetricAlert("many-sessions"));
        assertTrue(get(metrics.listSessionMetricCollectors()).isEmpty());
        assertTrue(get(metrics.listTopicMetricCollectors()).isEmpty());
        assertTrue(get(metrics.listMetricAlerts()).isEmpty());
    }

    private static List<String> names(List<? extends Metrics.MetricCollector> collectors) {
        return collectors.stream().map(Metrics.MetricCollector::getName).collect(Collectors.toList());
    }

    @Test
    void remoteServersAreCreatedListedCheckedAndRemoved() throws Exception {
        final RemoteServers remoteServers = session.feature(RemoteServers.class);
        final RemoteServers.SecondaryInitiator definition =
            Diffusion.newRemoteServerBuilder(RemoteServers.SecondaryInitiator.SecondaryInitiatorBuilder.class)
                .principal("control")
                .connectionOption(RemoteServers.RemoteServer.ConnectionOption.RETRY_DELAY, "2000")
                .build("upstream", "ws://upstream.invalid:8080");
        final RemoteServers.RemoteServer created = get(remoteServers.createRemoteServer(definition));
        assertEquals("upstream", created.getName());

        final ExecutionException exists = assertThrows(ExecutionException.class,
            () -> get(remoteServers.createRemoteServer(definition)));
        assertInstanceOf(RemoteServers.RemoteServerExistsException.class, apiCause(exists));

        final List<RemoteServers.RemoteServer> listed = get(remoteServers.listRemoteServers());
        assertEquals(1, listed.size());
        assertEquals("ws://upstream.invalid:8080", ((RemoteServers.SecondaryInitiator) listed.get(0)).getUrl());
        assertEquals("control", ((RemoteServers.SecondaryInitiator) listed.get(0)).getPrincipal());

        assertEquals(ConnectionState.INACTIVE, get(remoteServers.checkRemoteServer("upstream")).getConnectionState());
        get(remoteServers.removeRemoteServer("upstream"));
        assertEquals(ConnectionState.MISSING, get(remoteServers.checkRemoteServer("upstream")).getConnectionState());
        assertTrue(get(remoteServers.listRemoteServers()).isEmpty());
    }

    @Test
    void timeSeriesEventsAreAppendedEditedAndQueried() throws Exception {
        final TopicSpecification specification = Diffusion.newTopicSpecification(TopicType.TIME_SERIES)
            .withProperty(TopicSpecification.TIME_SERIES_EVENT_VALUE_TYPE, "string");
        get(session.feature(TopicControl.class).addTopic("series/prices", specification));
        final TimeSeries timeSeries = session.feature(TimeSeries.class);

        final TimeSeries.EventMetadata first = get(timeSeries.append("series/prices", String.class, "10"));
        final TimeSeries.EventMetadata second =
            get(timeSeries.append("series/prices", String.class, "11", Instant.ofEpochMilli(1_000)));
        final TimeSeries.EventMetadata edit = get(timeSeries.edit("series/prices", first.sequence(), String.class, "9"));
        assertEquals(List.of(0L, 1L, 2L), List.of(first.sequence(), second.sequence(), edit.sequence()));
        assertEquals(1_000, second.timestamp());
        assertEquals("admin", first.author());
        // Topic updates append events too; the second set of an update stream is sent as a delta
        final Topics topics = session.feature(Topics.class);
        get(topics.set("series/prices", String.class, "12"));
        get(topics.addAndSet("series/prices", specification, String.class, "13"));
        final UpdateStream<String> stream = topics.newUpdateStreamBuilder().build("series/prices", String.class);
        get(stream.set("14"));
        get(stream.set("15"));

        final TimeSeries.QueryResult<String> values = get(timeSeries.rangeQuery().as(String.class).selectFrom("series/prices"));
        assertEquals(6, values.selectedCount());
        assertEquals(List.of("9", "11", "12", "13", "14", "15"),
            values.events().stream().map(TimeSeries.Event::value).collect(Collectors.toList()));
        final Topics.FetchResult.TopicResult<Object> fetched =
            get(topics.fetchRequest().withValues(Object.class).withSizes().fetch("series/prices")).results().get(0);
        final TimeSeries.Event<?> latest = (TimeSeries.Event<?>) fetched.value();
        // Seven events, the edit included; a string of n characters is encoded in n + 1 bytes
        assertEquals(List.of(6L, "15", 3, 7, 20L), List.of(latest.sequence(),
            Diffusion.dataTypes().string().readValue((Bytes) latest.value()),
            fetched.valueSize(), fetched.valueCount(), fetched.valueTotalSize()));
        assertTrue(values.events().get(0).isEditEvent());
        assertEquals(first.sequence(), values.events().get(0).originalEvent().sequence());

        final ExecutionException noEvent = assertThrows(ExecutionException.class,
            () -> get(timeSeries.edit("series/prices", 99, String.class, "x")));
        assertInstanceOf(TimeSeries.NoSuchEventException.class, apiCause(noEvent));
    }

    @Test
    void listenerIsToldOfTopicsAddedAndRemovedInItsSelection() throws Exception {
        final BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
        final TopicNotifications.NotificationRegistration registration =
            get(session.feature(TopicNotifications.class).addListener(
                new TopicNotifications.TopicNotificationListener() {
                    @Override
                    public void onTopicNotification(String topicPath, TopicSpecification specification,
                        NotificationType type) {
                        notifications.add(type + " " + topicPath + " " + specification.getType());
                    }

                    @Override
                    public void onDescendantNotification(String topicPath, NotificationType type) {
                        notifications.add(type + " descendant " + topicPath);
                    }

                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onError(ErrorReason errorReason) {
                        notifications.add("error " + errorReason);
                    }
                }));
        final TopicControl topicControl = session.feature(TopicControl.class);
        get(topicControl.addTopic("news/old", Diffusion.newTopicSpecification(TopicType.STRING)));
        get(registration.select("?news/.*"));
        assertEquals("SELECTED news/old STRING", notifications.poll(5, TimeUnit.SECONDS));

        get(topicControl.addTopic("news/fresh", Diffusion.newTopicSpecification(TopicType.JSON)));
        get(topicControl.addTopic("news/fresh/detail", Diffusion.newTopicSpecification(TopicType.JSON)));
        get(topicControl.addTopic("other", Diffusion.newTopicSpecification(TopicType.JSON)));
        assertEquals("ADDED news/fresh JSON", notifications.poll(5, TimeUnit.SECONDS));
        assertEquals("ADDED descendant news/fresh/detail", notifications.poll(5, TimeUnit.SECONDS));
        get(topicControl.removeTopics("news/old"));
        assertEquals("REMOVED news/old STRING", notifications.poll(5, TimeUnit.SECONDS));

        get(registration.deselect("?news/.*"));
        assertEquals("DESELECTED news/fresh JSON", notifications.poll(5, TimeUnit.SECONDS));
        assertEquals("DESELECTED descendant news/fresh/detail", notifications.poll(5, TimeUnit.SECONDS));
        get(topicControl.addTopic("news/later", Diffusion.newTopicSpecification(TopicType.JSON)));
        get(registration.close());
        assertNull(notifications.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void topicViewsAreCreatedListedReadAndRemoved() throws Exception {
        final TopicViews topicViews = session.feature(TopicViews.class);
        final TopicView view = get(topicViews.createTopicView("mirror", "map ?a// to b/<path(1)>"));
        assertEquals("map ?a// to b/<path(1)>", view.getSpecification());
        get(topicViews.createTopicView("other", "map ?c// to d/<path(1)>"));
        assertThrows(ExecutionException.class, () -> get(topicViews.createTopicView("broken", "copy a")));

        assertEquals(List.of("mirror", "other"),
            get(topicViews.listTopicViews()).stream().map(TopicView::getName).collect(Collectors.toList()));
        assertEquals("map ?c// to d/<path(1)>", get(topicViews.getTopicView("other")).getSpecification());
        get(topicViews.removeTopicView("mirror"));
        assertNull(get(topicViews.getTopicView("mirror")));
        assertEquals(1, get(topicViews.listTopicViews()).size());
    }

    @Test
    void branchMappingTablesArePutListedAndRead() throws Exception {
        final SessionTrees sessionTrees = session.feature(SessionTrees.class);
        final SessionTrees.BranchMappingTable table = Diffusion.newBranchMappingTableBuilder()
            .addBranchMapping("$Principal is 'admin'", "backend/admin")
            .addBranchMapping("all", "backend/public")
            .create("prices");
        get(sessionTrees.putBranchMappingTable(table));
        assertEquals(List.of("prices"), get(sessionTrees.listSessionTreeBranchesWithMappings()));

        final SessionTrees.BranchMappingTable read = get(sessionTrees.getBranchMappingTable("prices"));
        assertEquals(List.of("$Principal is 'admin' -> backend/admin", "all -> backend/public"),
            read.getBranchMappings().stream().map(m -> m.getSessionFilter() + " -> " + m.getTopicTreeBranch())
                .collect(Collectors.toList()));
        assertTrue(get(sessionTrees.getBranchMappingTable("unknown")).getBranchMappings().isEmpty());

        final ExecutionException invalid = assertThrows(ExecutionException.class, () -> get(sessionTrees.putBranchMappingTable(
            Diffusion.newBranchMappingTableBuilder().addBranchMapping("all", "bad//branch").create("prices"))));
        assertInstanceOf(SessionTrees.InvalidBranchMappingException.class, apiCause(invalid));

        get(sessionTrees.putBranchMappingTable(Diffusion.newBranchMappingTableBuilder().create("prices")));
        assertTrue(get(sessionTrees.listSessionTreeBranchesWithMappings()).isEmpty());
    }
}
