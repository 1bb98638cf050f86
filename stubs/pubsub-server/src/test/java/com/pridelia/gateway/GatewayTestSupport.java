/*
 * What the tests that run a gateway adapter against the in-process stand-in server share; the
 * adapter parts take it from this part's test jar.
 */
package com.pridelia.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;
import com.dortaria.diffusion.stub.server.PubSubServer;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;

/**
 * The configuration file of a gateway connected to the stand-in server as its admin user, and what
 * another session of that server sees of the gateway: the values it publishes and, through
 * {@link GatewayControl}, its session and its services' statuses.
 */
public final class GatewayTestSupport {

    private GatewayTestSupport() {
    }

    /**
     * @return the URL of the stand-in server
     */
    public static String url(PubSubServer server) {
        return "ws://localhost:" + server.getPort();
    }

    /**
     * @return a session of the stand-in server's admin user
     */
    public static Session open(PubSubServer server) {
        return Diffusion.sessions().principal("admin").password("password").open(url(server));
    }

    /**
     * @param framework the settings of the global framework configuration
     * @param sharedConfigs the shared configurations, separated by commas
     * @return the configuration of the gateway with the given id, connected to the server
     */
    public static String configuration(String id, PubSubServer server, String framework, String sharedConfigs,
        String... services) {
        return "{\n"
            + "  \"framework-version\": 1,\n"
            + "  \"application-version\": 1,\n"
            + "  \"id\": \"" + id + "\",\n"
            + "  \"diffusion\": { \"url\": \"" + url(server) + "\", \"principal\": \"admin\", \"password\": \"password\" },\n"
            + "  \"global\": { \"framework\": { " + framework + " } },\n"
            + "  \"sharedConfigs\": [ " + sharedConfigs + " ],\n"
            + "  \"services\": [ " + String.join(",\n", services) + " ]\n"
            + "}\n";
    }

    /**
     * Writes the configuration file into the directory and names it in {@code gateway.config.file},
     * where the framework reads it when it starts.
     *
     * @return the file
     */
    public static Path configure(Path dir, String configuration) throws IOException {
        final Path file = dir.resolve("configuration.json");
        Files.writeString(file, configuration, StandardCharsets.UTF_8);
        System.setProperty("gateway.config.file", file.toString());
        return file;
    }

    /**
     * Shuts the framework down and forgets the configuration file.
     */
    public static void shutdown() throws Exception {
        DiffusionGatewayFramework.shutdown().get(30, TimeUnit.SECONDS);
        System.clearProperty("gateway.config.file");
    }

    /**
     * Subscribes the session to the selector.
     *
     * @param text gives a value as text
     * @return "path=text" for each value, "-path REASON" for each unsubscription
     */
    public static <T> BlockingQueue<String> subscribe(Session session, String selector, Class<T> type,
        Function<T, String> text) throws Exception {
        final BlockingQueue<String> values = new LinkedBlockingQueue<>();
        final Topics topics = session.feature(Topics.class);
        topics.addStream(selector, type, new Topics.ValueStream.Default<T>() {
            @Override
            public void onValue(String path, TopicSpecification specification, T oldValue, T newValue) {
                values.add(path + "=" + text.apply(newValue));
            }

            @Override
            public void onUnsubscription(String path, TopicSpecification specification,
                Topics.UnsubscribeReason reason) {
                values.add("-" + path + " " + reason);
            }
        });
        topics.subscribe(selector).get(10, TimeUnit.SECONDS);
        return values;
    }

    /**
     * Waits until each of the expected values has been taken from the queue, in any order; the
     * others are skipped, since a resumed service may first publish the current values again.
     */
    public static void awaitValues(BlockingQueue<String> values, long seconds, String... expected)
        throws InterruptedException {
        final Set<String> missing = new HashSet<>(List.of(expected));
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!missing.isEmpty()) {
            final String value = values.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            assertNotNull(value, "not published: " + missing);
            missing.remove(value);
        }
    }

    /**
     * @return the session of the gateway of the given type and id
     */
    public static SessionId gatewaySession(GatewayControl control, String type, String id) throws Exception {
        // The gateway registers with the server after the framework has started
        List<GatewayControl.ClientDetail> details = List.of();
        for (int i = 0; i < 100 && details.isEmpty(); i++) {
            Thread.sleep(100);
            details = control.getClientDetails(Set.of(type), Set.of(id)).get(10, TimeUnit.SECONDS);
        }
        assertEquals(1, details.size(), details.toString());
        return Diffusion.sessionIdFromString(details.get(0).getConnectedClientDetails().getActiveSessionId());
    }

    /**
     * @return the id of the gateway's service of that name
     */
    public static Gateway.ServiceId serviceId(GatewayControl control, SessionId gateway, String name)
        throws Exception {
        return control.getServices(gateway).get(10, TimeUnit.SECONDS).getServices().stream()
            .filter(s -> s.getId().getName().equals(name)).findFirst().orElseThrow().getId();
    }

    /**
     * Waits until the status of the gateway's service of that name holds a wanted item.
     *
     * @return all the status items of the service
     */
    public static List<Gateway.StatusItem> awaitStatus(GatewayControl control, SessionId gateway, String name,
        Predicate<Gateway.StatusItem> wanted, long seconds) throws Exception {
        final Gateway.ServiceId service = serviceId(control, gateway, name);
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        List<Gateway.StatusItem> items;
        do {
            Thread.sleep(100);
            items = control.getServiceStatus(gateway, service).get(10, TimeUnit.SECONDS).getStatusItems();
        }
        while (items.stream().noneMatch(wanted) && System.nanoTime() < deadline);
        assertTrue(items.stream().anyMatch(wanted), "not in the status of '" + name + "': " + items);
        return items;
    }

    /**
     * Waits until the log holds the text.
     */
    public static void awaitLog(ByteArrayOutputStream log, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !log.toString(StandardCharsets.UTF_8).contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains(text), "not logged: " + text);
    }
}
