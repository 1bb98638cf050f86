package com.pridelia.gateway.adapter.amqp;

import static com.pridelia.gateway.adapter.amqp.TestServices.amqpServer;
import static com.pridelia.gateway.adapter.amqp.TestServices.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridelia.gateway.adapter.amqp.TestServices.RecordingPublisher;
import com.pridelia.gateway.adapter.amqp.TestServices.RecordingStateHandler;
import com.pridelia.gateway.adapter.amqp.TestServices.Update;
import com.pridelia.gateway.adapter.amqp.payloadconverter.BytesMessageToStringConverter;
import com.pridelia.gateway.adapter.amqp.payloadconverter.MapMessageToJSONConverter;
import com.pridelia.gateway.adapter.amqp.payloadconverter.TextMessageToStringConverter;
import com.pridelia.gateway.framework.PollingSourceHandler;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.SharedConfig;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.metrics.MetricsHandler;
import com.pridelia.gateway.util.JsonFileReader;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.Session;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each service type of the adapter, made by {@link AmqpAdapterApplication} built as {@link Runner}
 * builds it, against an embedded AMQP 1.0 broker. The framework's publisher and state handler are
 * replaced by recording stand-ins.
 */
class AmqpAdapterApplicationTest {

    private static EmbeddedAmqpBroker broker;
    private static Connection client;
    private static Session session;

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final RecordingPublisher publisher = new RecordingPublisher();
    private final RecordingStateHandler stateHandler = new RecordingStateHandler();
    private final List<SourceHandler> handlers = new ArrayList<>();
    private AmqpAdapterApplication application;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = EmbeddedAmqpBroker.start();
        client = new JmsConnectionFactory(broker.getConnectionUrl()).createConnection();
        session = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        client.close();
        broker.close();
    }

    @BeforeEach
    void createApplication() throws Exception {
        // As Runner does, with the schema files that SchemaGeneratorRunner wrote at build time.
        final ObjectMapper objectMapper = new ObjectMapper();
        final JsonFileReader reader = new JsonFileReader();
        application = new AmqpAdapterApplication(
            new SourceServiceConfigHandler(objectMapper),
            reader.readFile(objectMapper, Runner.AMQP_SERVER_SHARED_CONFIG_SCHEMA_FILE),
            reader.readFile(objectMapper, Runner.QUEUE_LISTENER_SERVICE_SCHEMA_FILE),
            reader.readFile(objectMapper, Runner.QUEUE_POLLER_SERVICE_SCHEMA_FILE),
            reader.readFile(objectMapper, Runner.TOPIC_LISTENER_SERVICE_SCHEMA_FILE),
            reader.readFile(objectMapper, Runner.TOPIC_POLLER_SERVICE_SCHEMA_FILE),
            MetricsHandler.INSTANCE);
        assertNotNull(application.getApplicationDetails());
        application.initializeGatewayMeterRegistry(null);
        application.initialize(TestServices.context(executor));
        application.start().get();
    }

    @AfterEach
    void stopApplication() throws Exception {
        for (SourceHandler handler : handlers) {
            handler.stop().get();
        }
        application.stop().get();
        executor.shutdownNow();
    }

    @Test
    void queueListenerPublishesEachMessageToTheTopicFromTheTemplate() throws Exception {
        start(application.addStreamingSource(
            service("orders-listener", "QUEUE_LISTENER",
                Map.of("sourceName", "orders", "diffusionTopicTemplate", "orders/${region}"),
                sharedServer("ql")),
            publisher, stateHandler));

        final Message message = session.createTextMessage("first order");
        message.setStringProperty("region", "emea");
        session.createProducer(session.createQueue("orders")).send(message);

        final Update update = next();
        assertEquals("orders/emea", update.topicPath());
        assertEquals("first order", new TextMessageToStringConverter().convert((Message) update.payload()));
    }

    @Test
    void topicListenerPublishesEachMessageToTheSourceName() throws Exception {
        start(application.addStreamingSource(
            service("prices-listener", "TOPIC_LISTENER", Map.of("sourceName", "prices"), sharedServer("tl")),
            publisher, stateHandler));

        final MapMessage message = session.createMapMessage();
        message.setString("symbol", "ACME");
        message.setInt("price", 42);
        session.createProducer(session.createTopic("prices")).send(message);

        final Update update = next();
        assertEquals("prices", update.topicPath());
        assertEquals(Map.of("symbol", "ACME", "price", 42), new ObjectMapper().readValue(
            new MapMessageToJSONConverter().convert((Message) update.payload()).toJsonString(), Map.class));
    }

    @Test
    void queuePollerPublishesUpToMaxBatchSizeAtEachPoll() throws Exception {
        final PollingSourceHandler poller = start(application.addPollingSource(
            service("jobs-poller", "QUEUE_POLLER", Map.of("sourceName", "jobs", "maxBatchSize", 2), sharedServer("qp")),
            publisher, stateHandler));

        for (int i = 0; i < 3; i++) {
            final BytesMessage message = session.createBytesMessage();
            message.writeBytes(("job " + i).getBytes(StandardCharsets.UTF_8));
            session.createProducer(session.createQueue("jobs")).send(message);
        }

        final List<String> payloads = pollAll(poller, 3,
            update -> convert(update, new BytesMessageToStringConverter()::convert));
        assertEquals(List.of("job 0", "job 1", "job 2"), payloads);
    }

    @Test
    void topicPollerPublishesUpToMaxBatchSizeAtEachPoll() throws Exception {
        final PollingSourceHandler poller = start(application.addPollingSource(
            service("news-poller", "TOPIC_POLLER",
                Map.of("sourceName", "news", "diffusionTopicTemplate", "news/all", "maxBatchSize", 2),
                sharedServer("tp")),
            publisher, stateHandler));

        for (int i = 0; i < 3; i++) {
            session.createProducer(session.createTopic("news")).send(session.createTextMessage("story " + i));
        }

        final List<String> payloads = pollAll(poller, 3, update -> {
            assertEquals("news/all", update.topicPath());
            return convert(update, new TextMessageToStringConverter()::convert);
        });
        assertEquals(List.of("story 0", "story 1", "story 2"), payloads);
    }

    @Test
    void brokerThatIsDownIsRetriedAsConfigured() throws Exception {
        final int port = EmbeddedAmqpBroker.freePort();
        final Map<String, Object> connection = Map.of(
            "connectionUrl", "amqp://127.0.0.1:" + port, "maximumNumberOfRetries", 2, "initialRetryIntervalMs", 10);

        // With a finite number of retries, start fails once they are exhausted.
        final ExecutionException failure = assertThrows(ExecutionException.class, () -> application.addStreamingSource(
            service("down-listener", "QUEUE_LISTENER", Map.of("sourceName", "down", "amqpServerConnection", connection),
                null),
            publisher, stateHandler).start().get(10, TimeUnit.SECONDS));
        assertTrue(failure.getCause().getMessage().contains("All retries exhausted"), failure.getCause().getMessage());

        // Without a maximum, attempts go on until a broker comes up on that port.
        final SourceHandler handler = application.addStreamingSource(
            service("late-listener", "QUEUE_LISTENER", Map.of("sourceName", "late", "amqpServerConnection",
                Map.of("connectionUrl", "amqp://127.0.0.1:" + port, "maxRetryIntervalMs", 100)), null),
            publisher, stateHandler);
        final var started = handler.start();
        Thread.sleep(300);
        assertTrue(!started.isDone());
        try (EmbeddedAmqpBroker late = EmbeddedAmqpBroker.start(port)) {
            started.get(10, TimeUnit.SECONDS);
            handler.stop().get();
        }
        assertTrue(stateHandler.statuses.stream().noneMatch(StateHandler.Status.RED::equals));
    }

    private SharedConfig sharedServer(String name) {
        return amqpServer(name, Map.of("connectionUrl", broker.getConnectionUrl()));
    }

    private <H extends SourceHandler> H start(H handler) throws Exception {
        handlers.add(handler);
        handler.start().get(10, TimeUnit.SECONDS);
        return handler;
    }

    private Update next() throws InterruptedException {
        final Update update = publisher.updates.poll(10, TimeUnit.SECONDS);
        assertNotNull(update, "nothing published");
        return update;
    }

    /**
     * Polls until the expected number of messages is published, checking that no poll publishes
     * more than the batch size of 2.
     */
    private List<String> pollAll(PollingSourceHandler poller, int expected, Function<Update, String> payload)
        throws Exception {
        final List<String> payloads = new ArrayList<>();
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (payloads.size() < expected && System.nanoTime() < deadline) {
            poller.poll().get(5, TimeUnit.SECONDS);
            final List<Update> batch = new ArrayList<>();
            publisher.updates.drainTo(batch);
            assertTrue(batch.size() <= 2, "a poll published " + batch.size());
            batch.forEach(update -> payloads.add(payload.apply(update)));
            Thread.sleep(20);
        }
        assertNull(publisher.updates.poll());
        return payloads;
    }

    private interface Conversion {
        String convert(Message message) throws Exception;
    }

    private static String convert(Update update, Conversion conversion) {
        try {
            return conversion.convert((Message) update.payload());
        }
        catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
