package com.pridelia.gateway.adapter.rest.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pridelia.gateway.adapter.rest.content.ContentMappings;
import com.pridelia.gateway.adapter.rest.content.impl.ContentMapperSimpleImpl;
import com.pridelia.gateway.adapter.rest.content.impl.DelegatingContentMapperWithFallbackImpl;
import com.pridelia.gateway.adapter.rest.handler.impl.RestPollingSourceHandlerFactoryImpl;
import com.pridelia.gateway.adapter.rest.handler.impl.ServiceToHandlerDefinitionMapperImpl;
import com.pridelia.gateway.adapter.rest.invoker.impl.AuthProviderFactory;
import com.pridelia.gateway.adapter.rest.invoker.impl.RestInvokerHttpClientFactoryImpl;
import com.pridelia.gateway.adapter.rest.invoker.impl.ServiceToRestInvokerDefinitionMapperImpl;
import com.pridelia.gateway.framework.ApplicationContext;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.PollingSourceHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfig;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.MetricsHandler;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Polls an in-process HTTP server through the services {@link RestAdapterApplication} adds, as the
 * framework would, with a recording publisher and state handler.
 */
class RestPollingTest {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final AtomicInteger limitedStatus = new AtomicInteger(429);
    private final RecordingPublisher publisher = new RecordingPublisher();
    private final RecordingStateHandler stateHandler = new RecordingStateHandler();
    private final ManualRetryExecutor executor = new ManualRetryExecutor();
    private HttpServer server;
    private String baseUrl;
    private RestAdapterApplication application;

    @BeforeEach
    void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/json", exchange -> answer(exchange, 200, "application/json", "{\"price\":42}"));
        server.createContext("/text", exchange -> answer(exchange, 200, "text/plain; charset=utf-8", "hello"));
        server.createContext("/limited", exchange -> answer(exchange, limitedStatus.get(), "text/plain", "limited"));
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();

        application = new RestAdapterApplication(
            "{}",
            "{}",
            "RestAdapter",
            new DelegatingContentMapperWithFallbackImpl<>(
                ContentMappings.getContentMappers(OBJECT_MAPPER), new ContentMapperSimpleImpl()),
            new RestInvokerHttpClientFactoryImpl(),
            new ServiceToRestInvokerDefinitionMapperImpl(OBJECT_MAPPER),
            new RestPollingSourceHandlerFactoryImpl(),
            new ServiceToHandlerDefinitionMapperImpl(OBJECT_MAPPER),
            MetricsHandler.INSTANCE,
            new AuthProviderFactory(OBJECT_MAPPER));
        application.initialize(new Context(executor));
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Test
    void getPollSendsHeadersQueryAndBasicAuthAndPublishesJson() throws Exception {
        final PollingSourceHandler handler = add(service(
            "{\"restApi\": {\"baseUrl\": \"" + baseUrl + "\", \"path\": \"/json\","
                + " \"headers\": {\"X-Api-Key\": \"k1\"},"
                + " \"queryParameters\": {\"symbol\": \"A B\", \"limit\": 5},"
                + " \"basicAuth\": {\"username\": \"user\", \"password\": \"secret\"}},"
                + " \"topic\": {\"path\": \"rest/prices\"}}",
            null));

        handler.poll().get(5, TimeUnit.SECONDS);

        final Request request = requests.poll(5, TimeUnit.SECONDS);
        assertEquals("GET", request.method);
        assertEquals("/json", request.path);
        // The configuration's maps keep no order.
        assertEquals(Set.of("symbol=A B", "limit=5"), Set.of(request.query.split("&")));
        assertEquals("k1", request.header("X-Api-Key"));
        assertEquals(basic("user", "secret"), request.header("Authorization"));
        assertEquals(List.of("rest/prices={\"price\":42}"), publisher.published);
        assertEquals(StateHandler.Status.GREEN, stateHandler.statuses.poll(5, TimeUnit.SECONDS).status);
    }

    @Test
    void postPollSendsContentAndPublishesText() throws Exception {
        final PollingSourceHandler handler = add(service(
            "{\"restApi\": {\"baseUrl\": \"" + baseUrl + "\", \"path\": \"/text\", \"method\": \"post\","
                + " \"headers\": {\"Content-Type\": \"application/json\"}, \"postContent\": \"{\\\"q\\\":1}\"},"
                + " \"topic\": {\"path\": \"rest/text\"}}",
            null));

        handler.poll().get(5, TimeUnit.SECONDS);
        handler.poll().get(5, TimeUnit.SECONDS);

        final Request request = requests.poll(5, TimeUnit.SECONDS);
        assertEquals("POST", request.method);
        assertEquals("{\"q\":1}", request.body);
        assertEquals("application/json", request.header("Content-Type"));
        assertNull(request.header("Authorization"));
        assertEquals(List.of("rest/text=hello", "rest/text=hello"), publisher.published);
    }

    @Test
    void sharedConfigFillsWhatTheServiceLeavesUnset() throws Exception {
        final Map<String, Object> shared = json(
            "{\"restApi\": {\"baseUrl\": \"" + baseUrl + "\", \"path\": \"/text\", \"method\": \"POST\","
                + " \"headers\": {\"X-Api-Key\": \"shared\", \"X-Shared\": \"s\"},"
                + " \"basicAuth\": {\"username\": \"shared-user\"}},"
                + " \"topic\": {\"path\": \"rest/shared\"}}");
        final PollingSourceHandler handler = add(service(
            "{\"restApi\": {\"path\": \"/json\", \"headers\": {\"X-Api-Key\": \"own\"}}}", shared));

        handler.poll().get(5, TimeUnit.SECONDS);

        final Request request = requests.poll(5, TimeUnit.SECONDS);
        // The path is the service's own: paths are not taken from the shared configuration.
        assertEquals("/json", request.path);
        assertEquals("POST", request.method);
        assertEquals("own", request.header("X-Api-Key"));
        assertEquals("s", request.header("X-Shared"));
        assertEquals(basic("shared-user", ""), request.header("Authorization"));
        assertEquals(List.of("rest/shared={\"price\":42}"), publisher.published);

        // Without a base URL anywhere the service is refused.
        assertThrows(InvalidConfigurationException.class, () -> add(service(
            "{\"restApi\": {\"path\": \"/json\"}, \"topic\": {\"path\": \"t\"}}", null)));
    }

    @Test
    void tooManyRequestsPausesTheServiceUntilTheRetryInterval() throws Exception {
        final PollingSourceHandler handler = add(service(
            "{\"restApi\": {\"baseUrl\": \"" + baseUrl + "\", \"path\": \"/limited\"},"
                + " \"topic\": {\"path\": \"rest/limited\"}, \"retryIntervalInMinutes\": 2}",
            null));

        handler.poll().get(5, TimeUnit.SECONDS);
        assertEquals(StateHandler.Status.RED, stateHandler.statuses.poll(5, TimeUnit.SECONDS).status);
        assertEquals(ServiceState.PAUSED, stateHandler.getState());
        assertEquals(TimeUnit.MINUTES.toMillis(2), executor.delayMs.get());

        // Paused: a poll calls nothing.
        handler.poll().get(5, TimeUnit.SECONDS);
        assertEquals(1, requests.size());

        limitedStatus.set(200);
        executor.runRetryTask();
        assertEquals(StateHandler.Status.GREEN, stateHandler.statuses.poll(5, TimeUnit.SECONDS).status);
        assertEquals(ServiceState.ACTIVE, stateHandler.getState());

        handler.poll().get(5, TimeUnit.SECONDS);
        assertEquals(2, requests.size());
        assertEquals(List.of("rest/limited=limited"), publisher.published);
    }

    @Test
    void unreachableEndpointIsReportedAndPollingGoesOn() throws Exception {
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final PollingSourceHandler handler = add(service(
            "{\"restApi\": {\"baseUrl\": \"http://localhost:" + closedPort + "\", \"path\": \"/json\"},"
                + " \"topic\": {\"path\": \"rest/down\"}}",
            null));

        handler.poll().get(15, TimeUnit.SECONDS);

        final Report status = stateHandler.statuses.poll(5, TimeUnit.SECONDS);
        assertEquals(StateHandler.Status.AMBER, status.status);
        assertEquals("REST API unreachable", status.title);
        assertEquals(ServiceState.ACTIVE, stateHandler.getState());
        assertEquals(List.of(), publisher.published);
    }

    private PollingSourceHandler add(ServiceDefinition serviceDefinition) throws InvalidConfigurationException {
        final PollingSourceHandler handler =
            application.addPollingSource(serviceDefinition, publisher, stateHandler);
        stateHandler.handler.set(handler);
        return handler;
    }

    private void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        final Request request = new Request(exchange);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        requests.add(request);
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String text) throws IOException {
        return OBJECT_MAPPER.readValue(text, Map.class);
    }

    private static ServiceDefinition service(String parameters, Map<String, Object> sharedParameters)
        throws IOException {
        final Map<String, Object> parameterMap = json(parameters);
        final SharedConfig sharedConfig = sharedParameters == null ? null : new SharedConfig() {
            @Override
            public String getName() {
                return "shared";
            }

            @Override
            public UUID getId() {
                return UUID.randomUUID();
            }

            @Override
            public String getType() {
                return "restSharedConfigType";
            }

            @Override
            public Map<String, Object> getParameters() {
                return sharedParameters;
            }
        };
        return new ServiceDefinition() {
            @Override
            public String getServiceName() {
                return "service";
            }

            @Override
            public UUID getId() {
                return UUID.randomUUID();
            }

            @Override
            public ServiceType getServiceType() {
                return null;
            }

            @Override
            public SharedConfig getSharedConfig() {
                return sharedConfig;
            }

            @Override
            public Map<String, Object> getParameters() {
                return parameterMap;
            }
        };
    }

    /**
     * A request the HTTP server received.
     */
    private static final class Request {
        private final String method;
        private final String path;
        private final String query;
        private final Map<String, List<String>> headers;
        private final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getQuery();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String header(String name) {
            final List<String> values = headers.get(name);
            return values == null ? null : String.join(",", values);
        }
    }

    /**
     * Records what is published, as "topic=value".
     */
    private static final class RecordingPublisher implements Publisher {
        private final List<String> published = Collections.synchronizedList(new ArrayList<>());

        @Override
        public CompletableFuture<?> publish(String topicPath, Object payload) {
            published.add(topicPath + '=' + payload);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<?> publish(String topicPath, Object payload, TopicProperties topicProperties) {
            return publish(topicPath, payload);
        }

        @Override
        public CompletableFuture<?> applyJSONPatch(String topicPath, String patch) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CompletableFuture<?> remove(String topics) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setInitialJSONValueForPatchUpdates(String topic, String jsonText) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CompletableFuture<?> addMissingTopicHandler(String topicSelector, MissingTopicNotificationHandler handler) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CompletableFuture<?> removeMissingTopicHandler(String topicSelector) {
            throw new UnsupportedOperationException();
        }

        @Override
        public TopicProperties getConfiguredTopicProperties() {
            return null;
        }
    }

    private static final class Report {
        private final StateHandler.Status status;
        private final String title;

        Report(StateHandler.Status status, String title) {
            this.status = status;
            this.title = title;
        }
    }

    /**
     * Records the reported statuses and, as the framework does, pauses the handler on RED and
     * resumes it on GREEN or AMBER after RED.
     */
    private static final class RecordingStateHandler implements StateHandler {
        private final BlockingQueue<Report> statuses = new LinkedBlockingQueue<>();
        private final AtomicReference<ServiceHandler> handler = new AtomicReference<>();
        private volatile ServiceState state = ServiceState.ACTIVE;

        @Override
        public CompletableFuture<ServiceState> reportStatus(Status status, String title, String description) {
            if (status == Status.RED) {
                state = ServiceState.PAUSED;
                handler.get().pause(ServiceHandler.PauseReason.APPLICATION_ERROR);
            }
            else if (state == ServiceState.PAUSED) {
                state = ServiceState.ACTIVE;
                handler.get().resume(ServiceHandler.ResumeReason.APPLICATION_RECOVERED);
            }
            statuses.add(new Report(status, title));
            return CompletableFuture.completedFuture(state);
        }

        @Override
        public ServiceState getState() {
            return state;
        }
    }

    /**
     * Records the retry task instead of waiting minutes for it; the test runs it.
     */
    private static final class ManualRetryExecutor extends ScheduledThreadPoolExecutor {
        private final AtomicReference<Runnable> retryTask = new AtomicReference<>();
        private final AtomicReference<Long> delayMs = new AtomicReference<>();

        ManualRetryExecutor() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            retryTask.set(command);
            delayMs.set(unit.toMillis(delay));
            return super.schedule(command, 1, TimeUnit.DAYS);
        }

        void runRetryTask() {
            retryTask.get().run();
        }
    }

    private static final class Context implements ApplicationContext {
        private final ScheduledThreadPoolExecutor executor;

        Context(ScheduledThreadPoolExecutor executor) {
            this.executor = executor;
        }

        @Override
        public String getId() {
            return "test";
        }

        @Override
        public boolean isMetricsEnabled() {
            return false;
        }

        @Override
        public Map<String, Object> getGlobalConfiguration() {
            return Collections.emptyMap();
        }

        @Override
        public java.util.concurrent.ScheduledExecutorService getExecutorService() {
            return executor;
        }
    }
}
