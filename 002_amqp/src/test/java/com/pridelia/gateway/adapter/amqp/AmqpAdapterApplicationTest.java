/*
 * Runs the AMQP adapter end to end against an embedded Artemis broker, which all tests share. Each
 * test gets a fresh PubSubServer on a free port, an observer session on it, and stderr teed into a
 * buffer. A test writes a configuration holding the localBroker shared config and its services,
 * then starts Runner.main. It subscribes the observer to the expected topics and sends JMS
 * messages through the Qpid client, and values arrive as "topic=value" strings. Poller tests time
 * the arrivals to check batching per poll. Failure tests wait for log lines and for service status
 * items read through GatewayControl.
 */
package com.pridelia.gateway.adapter.amqp;

import static com.pridelia.gateway.GatewayTestSupport.awaitLog;
import static com.pridelia.gateway.GatewayTestSupport.configuration;
import static com.pridelia.gateway.GatewayTestSupport.configure;
import static com.pridelia.gateway.GatewayTestSupport.open;
import static com.pridelia.gateway.GatewayTestSupport.serviceId;
import static com.pridelia.gateway.GatewayTestSupport.shutdown;
import static com.pridelia.gateway.GatewayTestSupport.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;
import com.dortaria.diffusion.stub.server.PubSubServer;
import com.pridelia.gateway.GatewayTestSupport;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.qpid.jms.JmsConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each service type of the adapter, started with {@link Runner#main} and a configuration file,
 * against an embedded AMQP 1.0 broker and the in-process stand-in server. The published values are
 * read from a second session.
 */
class AmqpAdapterApplicationTest {

    /**
     * Used as the poll interval of every poller service and as the yardstick in inBatchesOfTwo:
     * with 2000 ms, any three values in a row must span more than 1000 ms.
     */
    private static final long POLL_INTERVAL_MS = 2000;

    /**
     * The broker, the client connection and the session are created once per class; the session is
     * static so the static send helpers can use it.
     */
    private static EmbeddedAmqpBroker broker;
    private static Connection client;
    private static jakarta.jms.Session jms;

    @TempDir
    Path dir;

    /**
     * Holds everything written to stderr during one test, which awaitLog searches for the
     * adapter's messages.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * The process's real stderr, restored after each test so the tee does not outlive it.
     */
    private final PrintStream stderr = System.err;
    private PubSubServer server;
    private Session observer;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = EmbeddedAmqpBroker.start();
        client = new JmsConnectionFactory(broker.getConnectionUrl()).createConnection();
        jms = client.createSession(false, jakarta.jms.Session.AUTO_ACKNOWLEDGE);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        client.close();
        broker.close();
    }

    @BeforeEach
    void startServer() throws Exception {
        // The log goes on to stderr and is kept, to find the adapter's messages in it.
        System.setErr(new PrintStream(new TeeOutputStream(stderr, log), true, StandardCharsets.UTF_8));
        // Port 0 lets the server choose a free port; the credentials map holds the single login
        // the tests use.
        server = new PubSubServer(0, Map.of("admin", "password"));
        observer = open(server);
    }

    @AfterEach
    void stopAll() throws Exception {
        // The framework is shut down before the server it connects to is closed, and stderr is
        // restored last, so messages logged during shutdown are still captured.
        shutdown();
        observer.close();
        server.close();
        System.setErr(stderr);
    }

    @Test
    void queueListenerPublishesTextMessagesToTheTopicFromTheTemplate() throws Exception {
        // The topic template fills ${region} from the message property of that name, so the topic
        // path depends on each message.
        start(service("ordersListener", "QUEUE_LISTENER", "$TextMessageToStringConverter",
            "\"sourceName\": \"orders\", \"diffusionTopicTemplate\": \"amqp/orders/${region}\""));
        // The full topic path is known only once the region is filled in, so the selector covers
        // every path under amqp/orders.
        final BlockingQueue<String> values = subscribe(observer, "?amqp/orders//", String.class, Object::toString);

        final Message message = jms.createTextMessage("first order");
        message.setStringProperty("region", "emea");
        send(jms.createQueue("orders"), message);

        // The region property emea gives the path amqp/orders/emea.
        assertEquals("amqp/orders/emea=first order", values.poll(20, TimeUnit.SECONDS));
    }

    @Test
    void queueListenerPublishesWhitespaceTextAsItsBytes() throws Exception {
        start(service("spacesListener", "QUEUE_LISTENER", "$TextMessageToBinaryConverter", "\"sourceName\": \"spaces\""));
        // The brackets make the two spaces visible in the assertion, showing that whitespace-only
        // text is passed on as its bytes and is not trimmed or dropped.
        final BlockingQueue<String> values = subscribe(observer, "spaces", Binary.class,
            binary -> "[" + new String(binary.toByteArray(), StandardCharsets.UTF_8) + "]");

        send(jms.createQueue("spaces"), jms.createTextMessage("  "));

        assertEquals("spaces=[  ]", values.poll(20, TimeUnit.SECONDS));
    }

    @Test
    void topicListenerPublishesMapMessagesToTheSourceName() throws Exception {
        start(service("pricesListener", "TOPIC_LISTENER", "$MapMessageToJSONConverter", "\"sourceName\": \"prices\""));
        final BlockingQueue<String> values = subscribe(observer, "prices", JSON.class, JSON::toJsonString);

        final MapMessage message = jms.createMapMessage();
        message.setString("symbol", "ACME");
        message.setInt("price", 42);
        // A topic listener gets only the messages sent after it has subscribed, so the message is
        // sent again until a value appears.
        final String value = sendUntilPublished(jms.createTopic("prices"), message, values);

        // The "prices=" prefix is stripped and the JSON is compared as a map, so field order does
        // not matter; the price stays an Integer 42.
        final String json = value.substring("prices=".length());
        assertEquals(Map.of("symbol", "ACME", "price", 42), new ObjectMapper().readValue(json, Map.class));
    }

    @Test
    void queuePollerPublishesBytesMessagesUpToMaxBatchSizeAtEachPoll() throws Exception {
        // With maxBatchSize 2, the five messages take at least three polls, for example 2, 2 and
        // 1.
        start(service("jobsPoller", "QUEUE_POLLER", "$BytesMessageToStringConverter",
            "\"sourceName\": \"jobs\", \"diffusionTopicTemplate\": \"amqp/jobs/${job}\", \"maxBatchSize\": 2"));
        final BlockingQueue<String> values = subscribe(observer, "?amqp/jobs//", String.class, Object::toString);

        for (int i = 0; i < 5; i++) {
            final BytesMessage message = jms.createBytesMessage();
            message.writeBytes(("job " + i).getBytes(StandardCharsets.UTF_8));
            // Each message's job property names its own topic, for example job 3 goes to
            // amqp/jobs/3.
            message.setStringProperty("job", String.valueOf(i));
            send(jms.createQueue("jobs"), message);
        }

        // The values are sorted because the test does not assert their order across the five
        // topics; inBatchesOfTwo has already checked the timing.
        assertEquals(List.of("amqp/jobs/0=job 0", "amqp/jobs/1=job 1", "amqp/jobs/2=job 2", "amqp/jobs/3=job 3",
            "amqp/jobs/4=job 4"), inBatchesOfTwo(values, 5).stream().sorted().toList());
    }

    @Test
    void topicPollerPublishesTextMessagesUpToMaxBatchSizeAtEachPoll() throws Exception {
        start(service("newsPoller", "TOPIC_POLLER", "$TextMessageToStringConverter",
            "\"sourceName\": \"news\", \"diffusionTopicTemplate\": \"amqp/news\", \"maxBatchSize\": 2"));
        final BlockingQueue<String> values = subscribe(observer, "amqp/news", String.class, Object::toString);
        // Probes are sent until the poller has subscribed, because messages sent to an AMQP topic
        // before that are lost.
        sendUntilPublished(jms.createTopic("news"), jms.createTextMessage("probe"), values);
        // Probes sent before the first was published are published at the next polls
        Thread.sleep(2 * POLL_INTERVAL_MS);
        // Drops any probe values published during the wait, so only the stories are counted.
        values.clear();

        for (int i = 0; i < 5; i++) {
            send(jms.createTopic("news"), jms.createTextMessage("story " + i));
        }

        // The list is not sorted: on one topic the five stories must arrive in the order they were
        // sent, at most two per poll.
        assertEquals(List.of("amqp/news=story 0", "amqp/news=story 1", "amqp/news=story 2", "amqp/news=story 3",
            "amqp/news=story 4"), inBatchesOfTwo(values, 5));
    }

    @Test
    void serviceWithInlineConnectionAndSharedConfigIsRefused() throws Exception {
        // The service names the shared config and also has its own amqpServerConnection, which the
        // adapter must refuse.
        start(service("both", "QUEUE_LISTENER", "$TextMessageToStringConverter",
            "\"sourceName\": \"orders\", \"amqpServerConnection\": { \"connectionUrl\": \""
                + broker.getConnectionUrl() + "\" }"));

        awaitLog(log, "Configuration for service 'both' contains reference to the shared config 'localBroker' but also "
            + "contains AMQP connection configuration by itself. Only one should be defined.");
        final GatewayControl control = observer.feature(GatewayControl.class);
        // The refusal must also show up in the service's status, not only in the log.
        awaitStatus(control, gatewaySession(control), "both", "[APPLICATION_ERROR]");
    }

    @Test
    void brokerThatIsDownIsRetriedAsConfigured() throws Exception {
        // The port is free but has no broker, so every connection attempt to it fails.
        final int port = EmbeddedAmqpBroker.freePort();
        // lateListener caps only the retry interval and so retries without limit; goneListener
        // stops after two retries that start 10 ms apart. Both listen on the queue late.
        start(inlineListener("lateListener", port, "\"maxRetryIntervalMs\": 200"),
            inlineListener("goneListener", port, "\"maximumNumberOfRetries\": 2, \"initialRetryIntervalMs\": 10"));
        final BlockingQueue<String> values = subscribe(observer, "late", String.class, Object::toString);

        // Two retries are soon exhausted, and that service is paused; the other one goes on.
        awaitLog(log, "Failed to establish a connection to amqp://127.0.0.1:" + port + ". All retries exhausted.");
        final GatewayControl control = observer.feature(GatewayControl.class);
        final SessionId gateway = gatewaySession(control);
        awaitStatus(control, gateway, "goneListener", "[APPLICATION_ERROR]");
        // Only the service that ran out of retries is paused.
        assertFalse(serviceStatus(control, gateway, "lateListener").contains("paused"));

        // Without a maximum, attempts go on until a broker comes up on that port.
        try (EmbeddedAmqpBroker late = EmbeddedAmqpBroker.start(port);
             Connection connection = new JmsConnectionFactory(late.getConnectionUrl()).createConnection()) {
            final jakarta.jms.Session session = connection.createSession(false, jakarta.jms.Session.AUTO_ACKNOWLEDGE);
            session.createProducer(session.createQueue("late")).send(session.createTextMessage("at last"));
            assertEquals("late=at last", values.poll(20, TimeUnit.SECONDS));
            // The framework is shut down while the late broker is still open; the connection and
            // broker close afterwards when the try block ends.
            DiffusionGatewayFramework.shutdown().get(30, TimeUnit.SECONDS);
        }
    }

    /**
     * Starts the adapter with {@link Runner#main}, the given services and the {@code localBroker}
     * shared config.
     */
    private void start(String... services) throws Exception {
        // The configuration is named amqp-test and runs in STATIC mode; its shared config
        // localBroker, of type AMQP_SERVER, points at the class's broker.
        configure(dir, configuration("amqp-test", server, "\"mode\": \"STATIC\"",
            "{ \"sharedConfigName\": \"localBroker\", \"sharedConfigType\": \"AMQP_SERVER\","
                + " \"config\": { \"application\": { \"amqpServerConnection\": { \"connectionUrl\": \""
                + broker.getConnectionUrl() + "\" } } } }",
            services));
        // Runner.main is called with no arguments and uses the configuration that configure has
        // just written.
        Runner.main(new String[0]);
    }

    /**
     * A service of the given type on the shared config, with one payload converter.
     */
    private static String service(String name, String type, String converter, String application) {
        // Only types ending in POLLER get a poll interval: QUEUE_POLLER adds "pollIntervalMs":
        // 2000 and a comma, while a listener adds nothing.
        final String pollInterval = type.endsWith("POLLER") ? "\"pollIntervalMs\": " + POLL_INTERVAL_MS + ", " : "";
        // The application fragment is inserted as it stands, so it must be valid JSON members
        // without braces.
        return "{ \"serviceName\": \"" + name + "\", \"serviceType\": \"" + type + "\", \"config\": {"
            + " \"sharedConfigName\": \"localBroker\","
            + " \"framework\": { " + pollInterval + "\"payloadConverters\": [ { \"name\": \"" + converter + "\" } ] },"
            + " \"application\": { " + application + " } } }";
    }

    /**
     * A queue listener with its own connection to the given localhost port.
     */
    private static String inlineListener(String name, int port, String retries) {
        // No shared config is named, so the connection is defined inline; the retries fragment is
        // inserted as it stands after the URL.
        return "{ \"serviceName\": \"" + name + "\", \"serviceType\": \"QUEUE_LISTENER\", \"config\": {"
            + " \"application\": { \"sourceName\": \"late\", \"amqpServerConnection\": {"
            + " \"connectionUrl\": \"amqp://127.0.0.1:" + port + "\", " + retries + " } } } }";
    }

    /**
     * @return the session of the gateway
     */
    private static SessionId gatewaySession(GatewayControl control) throws Exception {
        // The gateway is found by the adapter's default application type and the name amqp-test
        // given in start.
        return GatewayTestSupport.gatewaySession(control, AmqpAdapterApplication.DEFAULT_APPLICATION_TYPE,
            "amqp-test");
    }

    private static void awaitStatus(GatewayControl control, SessionId gateway, String name, String text)
        throws Exception {
        // Waits until a status item of the named service, rendered by describe, contains the text.
        GatewayTestSupport.awaitStatus(control, gateway, name, item -> describe(item).contains(text), 5);
    }

    /**
     * The status items of a service, as text.
     */
    private static String serviceStatus(GatewayControl control, SessionId gateway, String name) throws Exception {
        // Joins the service's status items one per line, waiting up to 10 seconds for them.
        return control.getServiceStatus(gateway, serviceId(control, gateway, name)).get(10, TimeUnit.SECONDS)
            .getStatusItems().stream().map(AmqpAdapterApplicationTest::describe).collect(Collectors.joining("\n"));
    }

    private static String describe(Gateway.StatusItem item) {
        // Level, title and description are joined into one line, so a search text can match any of
        // the three.
        return item.getLevel() + " " + item.getTitle() + ": " + item.getDescription();
    }

    private static void send(Destination destination, Message message) throws Exception {
        // A new producer is created for each send.
        jms.createProducer(destination).send(message);
    }

    /**
     * Sends the message to an AMQP topic until a value is published, since messages sent before
     * the service has subscribed are not kept.
     */
    private static String sendUntilPublished(Destination destination, Message message, BlockingQueue<String> values)
        throws Exception {
        // 40 attempts with a 500 ms wait each give up after about 20 seconds.
        for (int i = 0; i < 40; i++) {
            send(destination, message);
            final String value = values.poll(500, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("nothing published to " + destination);
    }

    /**
     * Takes the expected number of values, checking that no three of them came from one poll:
     * any three in a row span more than half a poll interval.
     */
    private static List<String> inBatchesOfTwo(BlockingQueue<String> values, int expected) throws Exception {
        final List<String> taken = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        // Records the arrival time of each value as it is taken, waiting up to 20 seconds for
        // each.
        while (taken.size() < expected) {
            final String value = values.poll(20, TimeUnit.SECONDS);
            assertNotNull(value, "published only " + taken);
            taken.add(value);
            times.add(System.nanoTime());
        }
        // For five values, this checks the pairs 0 and 2, 1 and 3, 2 and 4; each span must exceed
        // 1000 ms, so no single poll delivers three values.
        for (int i = 2; i < expected; i++) {
            final long span = TimeUnit.NANOSECONDS.toMillis(times.get(i) - times.get(i - 2));
            assertTrue(span > POLL_INTERVAL_MS / 2, "three values within " + span + "ms: " + taken);
        }
        return taken;
    }
}
