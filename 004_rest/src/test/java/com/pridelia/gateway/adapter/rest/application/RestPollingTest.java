/*
 * Runs the REST adapter from end to end. Each test writes a gateway configuration holding polling
 * services into a temporary directory, starts the framework with the adapter application and lets
 * it poll a local HttpServer. An observer session subscribes with the selector ?rest// and
 * collects published values as topic=value strings. The HTTP handlers record every request in a
 * queue, so tests can check its method, query, headers and body. Service status is read through
 * GatewayControl. One test swaps in an executor that holds the retry task, so a retry interval of
 * minutes can be triggered at once.
 */
package com.pridelia.gateway.adapter.rest.application;

import static com.pridelia.gateway.GatewayTestSupport.awaitValues;
import static com.pridelia.gateway.GatewayTestSupport.configuration;
import static com.pridelia.gateway.GatewayTestSupport.configure;
import static com.pridelia.gateway.GatewayTestSupport.gatewaySession;
import static com.pridelia.gateway.GatewayTestSupport.open;
import static com.pridelia.gateway.GatewayTestSupport.shutdown;
import static com.pridelia.gateway.GatewayTestSupport.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;
import com.dortaria.diffusion.stub.server.PubSubServer;
import com.pridelia.gateway.ApplicationContextImpl;
import com.pridelia.gateway.GatewayTestSupport;
import com.pridelia.gateway.framework.ApplicationContext;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.PollingSourceHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the REST adapter as {@link Runner} builds it, through the gateway framework with a
 * configuration file, against the in-process stand-in server and an in-process HTTP server. The
 * published values and the services' statuses are read from a second session.
 */
class RestPollingTest {

    /**
     * Every /json endpoint answers with this text, and the JSON topics are expected to republish
     * exactly this string.
     */
    private static final String JSON_BODY = "{\"price\":42}";

    @TempDir
    Path dir;

    /**
     * answer adds an entry after each response, in arrival order; request(path) takes entries off
     * the front and discards those for other paths.
     */
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    /**
     * The status /limited answers with; 429 drives the pause test, which later sets it to 200 so
     * the resumed poll succeeds.
     */
    private final AtomicInteger limitedStatus = new AtomicInteger(429);
    private PubSubServer server;
    private HttpServer http;
    private String baseUrl;
    private Session observer;
    private GatewayControl control;
    private BlockingQueue<String> values;

    @BeforeEach
    void setUp() throws Exception {
        server = new PubSubServer(0, Map.of("admin", "password"));
        // Port 0 binds a free ephemeral port; baseUrl reads the chosen port back from the server's
        // address.
        http = jsonServer(0);
        // The charset parameter in this Content-Type is dropped when the adapter parses the media
        // type, leaving text/plain.
        http.createContext("/text", exchange -> answer(exchange, 200, "text/plain; charset=utf-8", "hello"));
        http.createContext("/limited", exchange -> answer(exchange, limitedStatus.get(), "text/plain", "limited"));
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();

        observer = open(server);
        control = observer.feature(GatewayControl.class);
        // JSON values are rendered with toJsonString and all others with String.valueOf, so values
        // from JSON and STRING topics compare as plain text.
        values = subscribe(observer, "?rest//", Object.class,
            value -> value instanceof JSON ? ((JSON) value).toJsonString() : String.valueOf(value));
    }

    @AfterEach
    void tearDown() throws Exception {
        shutdown();
        observer.close();
        http.stop(0);
        server.close();
    }

    @Test
    void getAndPostPollsPublishEachResponse() throws Exception {
        // The GET service has headers, one numeric and one spaced query parameter, and basic
        // authentication; the POST service has a body and a Content-Type but no basicAuth.
        start(Runner.createRestAdapterApplication(), "",
            service("get", "", "{\"restApi\": {\"baseUrl\": \"" + baseUrl + "\", \"path\": \"/json\","
                + " \"headers\": {\"X-Api-Key\": \"k1\"}, \"queryParameters\": {\"symbol\": \"A B\", \"limit\": 5},"
                + " \"basicAuth\": {\"username\": \"user\", \"password\": \"secret\"}},"
                + " \"topic\": {\"path\": \"rest/get\"}}"),
            service("post", "", "{\"restApi\": {\"baseUrl\": \"" + baseUrl + "\", \"path\": \"/text\","
                + " \"method\": \"POST\", \"headers\": {\"Content-Type\": \"application/json\"},"
                + " \"postContent\": \"{\\\"q\\\":1}\"}, \"topic\": {\"path\": \"rest/post\", \"topicType\": \"STRING\"}}"));

        awaitValues(values, 20, "rest/get=" + JSON_BODY, "rest/post=hello");
        // request discards the /text entries it passes over; the /text lookup below still finds
        // one because polling every 200 ms keeps adding requests.
        final Request get = request("/json");
        assertEquals("GET", get.method);
        // Compared as a set because parameter order is not asserted; getQuery on the server side
        // decodes %20 back to a space, and the number 5 arrives as text.
        assertEquals(Set.of("symbol=A B", "limit=5"), Set.of(get.query.split("&")));
        assertEquals("k1", get.header("X-Api-Key"));
        assertEquals(basic("user", "secret"), get.header("Authorization"));
        final Request post = request("/text");
        assertEquals("POST", post.method);
        assertEquals("{\"q\":1}", post.body);
        assertEquals("application/json", post.header("Content-Type"));
        // A service without basicAuth gets AuthProvider.NONE, so no Authorization header is sent.
        assertNull(post.header("Authorization"));
        awaitStatus("get", Gateway.StatusItem.Level.GREEN, "REST API polled");
    }

    @Test
    void sharedConfigFillsWhatTheServiceLeavesUnset() throws Exception {
        // The shared configuration sets the base URL, path, method, headers, authentication and
        // topic; the service sets only its path and one header.
        start(Runner.createRestAdapterApplication(),
            "{ \"sharedConfigName\": \"shared\", \"sharedConfigType\": \"restSharedConfigType\","
                + " \"config\": { \"application\": {\"restApi\": {\"baseUrl\": \"" + baseUrl + "\", \"path\": \"/text\","
                + " \"method\": \"POST\", \"headers\": {\"X-Api-Key\": \"shared\", \"X-Shared\": \"s\"},"
                + " \"basicAuth\": {\"username\": \"shared-user\"}}, \"topic\": {\"path\": \"rest/shared\"}} } }",
            service("own", "\"sharedConfigName\": \"shared\",",
                "{\"restApi\": {\"path\": \"/json\", \"headers\": {\"X-Api-Key\": \"own\"}}}"));

        awaitValues(values, 20, "rest/shared=" + JSON_BODY);
        // The path is the service's own: paths are not taken from the shared configuration.
        final Request request = request("/json");
        assertEquals("POST", request.method);
        // The service's own value of a header replaces the shared one, while a header that only
        // the shared configuration has is still sent.
        assertEquals("own", request.header("X-Api-Key"));
        assertEquals("s", request.header("X-Shared"));
        // The shared basicAuth has no password, and AuthProviderFactory encodes it as an empty
        // one, giving shared-user followed by a colon.
        assertEquals(basic("shared-user", ""), request.header("Authorization"));
    }

    @Test
    void tooManyRequestsPausesTheServiceUntilTheRetryInterval() throws Exception {
        final RetryHoldingExecutor executor = new RetryHoldingExecutor();
        start(withExecutor(Runner.createRestAdapterApplication(), executor), "",
            service("limited", "", "{\"restApi\": {\"baseUrl\": \"" + baseUrl + "\", \"path\": \"/limited\"},"
                + " \"topic\": {\"path\": \"rest/limited\", \"topicType\": \"STRING\"}, \"retryIntervalInMinutes\": 2}"));

        final List<Gateway.StatusItem> paused =
            awaitStatus("limited", Gateway.StatusItem.Level.RED, "Too many requests");
        assertTrue(paused.stream().anyMatch(item -> item.getTitle().equals("Service paused")), paused.toString());
        // The delay handed to schedule is the configured two minutes in milliseconds, 120000.
        assertEquals(TimeUnit.MINUTES.toMillis(2), executor.delayMs.get());

        // Paused: the framework polls no more.
        Thread.sleep(500);
        // The count is taken after a first wait so that any poll already in flight has landed;
        // with a 200 ms interval, an unchanged count one second later shows that polling stopped.
        final int calls = requests.size();
        Thread.sleep(1000);
        assertEquals(calls, requests.size());

        // The retry interval passes: the service resumes and polls again.
        limitedStatus.set(200);
        // Runs the held retry task directly; the executor's own scheduled copy is a day away and
        // does not fire during the test.
        executor.retryTask.get().run();
        awaitValues(values, 20, "rest/limited=limited");
        awaitStatus("limited", Gateway.StatusItem.Level.GREEN, "Retry interval passed");
        executor.shutdownNow();
    }

    @Test
    void unreachableEndpointIsReportedAndPollingGoesOn() throws Exception {
        final int port;
        // Binding port 0 and closing the socket at once leaves a port number with nothing
        // listening, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start(Runner.createRestAdapterApplication(), "",
            service("down", "", "{\"restApi\": {\"baseUrl\": \"http://127.0.0.1:" + port + "\", \"path\": \"/json\"},"
                + " \"topic\": {\"path\": \"rest/down\"}}"));

        final List<Gateway.StatusItem> reported =
            awaitStatus("down", Gateway.StatusItem.Level.AMBER, "REST API unreachable");
        // An unreachable endpoint is reported as AMBER without pausing the service, unlike the 429
        // case, so polling continues.
        assertTrue(reported.stream().noneMatch(item -> item.getTitle().equals("Service paused")), reported.toString());

        // The endpoint comes up: the next poll publishes its response.
        final HttpServer late = jsonServer(port);
        try {
            awaitValues(values, 20, "rest/down=" + JSON_BODY);
            awaitStatus("down", Gateway.StatusItem.Level.GREEN, "REST API polled");
        }
        finally {
            late.stop(0);
        }
    }

    private void start(GatewayApplication application, String sharedConfig, String... services) throws Exception {
        configure(dir, configuration("rest-test", server, "\"mode\": \"STATIC\"", sharedConfig, services));
        DiffusionGatewayFramework.start(application);
    }

    private static String service(String name, String sharedConfigName, String application) {
        // Each service polls every 200 ms with a 5000 ms poll timeout; sharedConfigName is spliced
        // in as raw JSON, so it must be empty or end with a comma.
        return "{ \"serviceName\": \"" + name + "\", \"serviceType\": \"restPollingServiceType\","
            + " \"config\": { " + sharedConfigName
            + " \"framework\": { \"pollIntervalMs\": 200, \"pollTimeoutMs\": 5000 }, \"application\": " + application
            + " } }";
    }

    private HttpServer jsonServer(int port) throws IOException {
        final HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/json", exchange -> answer(exchange, 200, "application/json", JSON_BODY));
        httpServer.start();
        return httpServer;
    }

    private void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        // The request is read before the response is sent, because closing the exchange closes its
        // streams.
        final Request request = new Request(exchange);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Passing the exact byte count makes the body fixed-length rather than chunked.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        // Added only after the exchange is closed, so any request taken from the queue has already
        // been answered.
        requests.add(request);
    }

    private Request request(String path) throws InterruptedException {
        Request request;
        do {
            // Waits up to 10 seconds for each entry; a null from the timeout ends the loop and
            // fails the assertion below.
            request = requests.poll(10, TimeUnit.SECONDS);
        }
        while (request != null && !request.path.equals(path));
        assertNotNull(request, "no request to " + path);
        return request;
    }

    /**
     * Waits until the service's status, as another session reads it, holds the item.
     *
     * @return all the status items of the service
     */
    private List<Gateway.StatusItem> awaitStatus(String serviceName, Gateway.StatusItem.Level level, String title)
        throws Exception {
        // rest-test matches the name that start passes to configuration; 10 is passed to the
        // helper together with the item predicate.
        return GatewayTestSupport.awaitStatus(control, gatewaySession(control, "RestAdapter", "rest-test"), serviceName,
            item -> item.getLevel() == level && item.getTitle().equals(title), 10);
    }

    private static String basic(String user, String password) {
        // The standard basic encoding, base64 of user:password in UTF-8 after "Basic ", so the
        // expected header is built without using AuthProviderFactory.
        return "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The application, with the framework's executor replaced by the given one.
     */
    private static GatewayApplication withExecutor(RestAdapterApplication application, ScheduledExecutorService executor) {
        return new GatewayApplication() {
            @Override
            public ApplicationDetails getApplicationDetails() {
                return application.getApplicationDetails();
            }

            @Override
            public void initialize(ApplicationContext context) {
                // A new context with the same id, metrics flag and global configuration but the
                // given executor; every other method delegates unchanged.
                application.initialize(new ApplicationContextImpl(context.getId(), context.isMetricsEnabled(),
                    context.getGlobalConfiguration(), executor));
            }

            @Override
            public CompletableFuture<?> start() {
                return application.start();
            }

            @Override
            public CompletableFuture<?> stop() {
                return application.stop();
            }

            @Override
            public GatewayMeterRegistry initializeGatewayMeterRegistry(Map<String, Object> globalParams) {
                return application.initializeGatewayMeterRegistry(globalParams);
            }

            @Override
            public PollingSourceHandler addPollingSource(
                ServiceDefinition serviceDefinition,
                Publisher publisher,
                StateHandler stateHandler) throws InvalidConfigurationException {
                return application.addPollingSource(serviceDefinition, publisher, stateHandler);
            }
        };
    }

    /**
     * Holds the retry task instead of waiting minutes for it; the test runs it.
     */
    private static final class RetryHoldingExecutor extends ScheduledThreadPoolExecutor {
        private final AtomicReference<Runnable> retryTask = new AtomicReference<>();
        private final AtomicReference<Long> delayMs = new AtomicReference<>();

        RetryHoldingExecutor() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            // Only the latest scheduled task and delay are kept, so the test relies on the retry
            // being the last task scheduled.
            retryTask.set(command);
            delayMs.set(unit.toMillis(delay));
            // The real schedule is a day away, so the task runs only when the test calls it, and
            // the caller still receives a working future it can cancel.
            return super.schedule(command, 1, TimeUnit.DAYS);
        }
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
            // The body must be read here, inside the handler, before answer closes the exchange.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String header(String name) {
            final List<String> values = headers.get(name);
            // The server's Headers map normalises the case of names, so header("X-Api-Key")
            // matches however the client wrote it; repeated values are joined with commas.
            return values == null ? null : String.join(",", values);
        }
    }
}
