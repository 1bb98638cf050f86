/*
 * Tests of the client library's control features against the stand-in for the publish/subscribe
 * server.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.client.types.GlobalPermission.REGISTER_HANDLER;
import static com.dortaria.diffusion.client.types.GlobalPermission.VIEW_SESSION;
import static com.dortaria.diffusion.client.types.PathPermission.READ_TOPIC;
import static com.dortaria.diffusion.client.types.PathPermission.UPDATE_TOPIC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.Pings;
import com.dortaria.diffusion.client.features.ScriptException;
import com.dortaria.diffusion.client.features.Security;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;
import com.pridelia.gateway.GatewayTestSupport;

/**
 * Drives ClientControl, SubscriptionControl, the security features, AuthenticationControl,
 * Messaging, Pings, session locks and GatewayControl from real client sessions against the stand-in
 * server started in-process.
 */
class ClientControlFeaturesTest {

    private static final long T = 5;

    private PubSubServer server;
    private String url;

    @BeforeEach
    void start() throws Exception {
        server = new PubSubServer(0, Map.of("admin", "password"));
        url = "ws://localhost:" + server.getPort();
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    private Session open(String principal, String password) {
        return Diffusion.sessions().principal(principal).password(password).open(url);
    }

    private ServerConnection serverSide(Session session) {
        return server.getState().findSession(session.getSessionId().toString());
    }

    /**
     * Reads a property of a session through another session's ClientControl.
     */
    private static String property(Session reader, Session session, String key) throws Exception {
        return reader.feature(ClientControl.class).getSessionProperties(session.getSessionId(), List.of(key))
            .get(T, TimeUnit.SECONDS).get(key);
    }

    @Test
    void clientControlPropertiesListenersCloseConflationAndRoles() throws Exception {
        final Session controller = open("admin", "password");
        final ClientControl control = controller.feature(ClientControl.class);

        final BlockingQueue<String> listened = new LinkedBlockingQueue<>();
        control.setSessionPropertiesListener(new ClientControl.SessionPropertiesStream() {
            @Override
            public void onSessionOpen(SessionId sessionId, Map<String, String> properties) {
                listened.add("open " + properties.get("colour"));
            }

            @Override
            public void onSessionEvent(SessionId sessionId, ClientControl.SessionPropertiesStream.EventType type,
                Map<String, String> properties, Map<String, String> previous) {
                listened.add(type + " " + properties.get("colour") + " was " + previous.get("colour"));
            }

            @Override
            public void onSessionClose(SessionId sessionId, Map<String, String> properties, CloseReason reason) {
                listened.add("close " + reason);
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onError(ErrorReason errorReason) {
                listened.add("error " + errorReason);
            }
        }, Session.ALL_USER_PROPERTIES).get(T, TimeUnit.SECONDS);
        assertEquals("open null", listened.poll(T, TimeUnit.SECONDS)); // the controller itself

        final BlockingQueue<ClientControl.SessionEventStream.Event> events = new LinkedBlockingQueue<>();
        control.addSessionEventListener(new ClientControl.SessionEventStream() {
            @Override
            public void onSessionEvent(Event event) {
                events.add(event);
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onError(ErrorReason errorReason) {
            }
        }, Diffusion.newSessionEventParametersBuilder().filter("colour is 'red'").properties("colour").build())
            .get(T, TimeUnit.SECONDS);

        final Session client = Diffusion.sessions().principal("admin").password("password")
            .property("colour", "red").open(url);
        final SessionId id = client.getSessionId();
        assertEquals("open red", listened.poll(T, TimeUnit.SECONDS));
        final ClientControl.SessionEventStream.Event opened = events.poll(T, TimeUnit.SECONDS);
        assertTrue(opened.isOpenEvent());
        assertEquals(id, opened.sessionId());

        // Get and set properties, by id and by filter
        assertEquals("red", control.getSessionProperties(id, List.of("colour")).get(T, TimeUnit.SECONDS).get("colour"));
        assertEquals("red", control.setSessionProperties(id, Map.of("colour", "blue")).get(T, TimeUnit.SECONDS)
            .get("colour"));
        assertEquals("UPDATED blue was red", listened.poll(T, TimeUnit.SECONDS));
        assertEquals(1, control.setSessionProperties("colour is 'blue'", Map.of("colour", "red"))
            .get(T, TimeUnit.SECONDS).selected());
        assertEquals("UPDATED red was blue", listened.poll(T, TimeUnit.SECONDS));
        final ClientControl.SessionEventStream.Event changed = events.poll(T, TimeUnit.SECONDS);
        assertEquals(ClientControl.SessionEventStream.Event.Type.PROPERTIES, changed.type());
        assertEquals("blue", changed.changedProperties().get("colour"));

        // Conflation and roles
        control.setConflated(id, true).get(T, TimeUnit.SECONDS);
        assertTrue(server.getState().getServices().clientControl.isConflated(serverSide(client)));
        control.changeRoles(id, Collections.emptySet(), Set.of("OPERATOR")).get(T, TimeUnit.SECONDS);
        assertEquals(1, control.changeRoles("$Roles is '\"OPERATOR\"'", Set.of("OPERATOR"), Set.of("AUDITOR"))
            .get(T, TimeUnit.SECONDS));
        assertEquals(Set.of("AUDITOR"), Diffusion.stringToRoles(control.getSessionProperties(id, List.of(Session.ROLES))
            .get(T, TimeUnit.SECONDS).get(Session.ROLES)));

        // A filter that cannot be read is refused
        assertThrows(ExecutionException.class, () -> control.close("colour is").get(T, TimeUnit.SECONDS));

        // Close by the controller, which the client sees as a close by the server
        final BlockingQueue<Session.State> states = new LinkedBlockingQueue<>();
        client.addListener((session, oldState, newState) -> states.add(newState));
        control.close(id).get(T, TimeUnit.SECONDS);
        assertEquals("close CLOSED_BY_CONTROLLER", listened.poll(T, TimeUnit.SECONDS));
        assertEquals(Session.State.CLOSED_BY_SERVER, states.poll(T, TimeUnit.SECONDS));
        assertEquals(ClientControl.SessionEventStream.Event.State.CLOSED, events.poll(T, TimeUnit.SECONDS).state());
        final ExecutionException unknown = assertThrows(ExecutionException.class,
            () -> control.getSessionProperties(id, List.of("colour")).get(T, TimeUnit.SECONDS));
        assertTrue(unknown.getCause() instanceof NoSuchSessionException, unknown.toString());
        controller.close();
    }

    @Test
    void subscriptionControlSubscribesAnotherSessionByIdAndByFilter() throws Exception {
        final Session controller = open("admin", "password");
        final Session client = Diffusion.sessions().principal("admin").password("password")
            .property("team", "blue").open(url);
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        client.feature(Topics.class).addStream("?a//", String.class, new Topics.ValueStream.Default<String>() {
            @Override
            public void onValue(String path, TopicSpecification specification, String oldValue, String newValue) {
                received.add(path + "=" + newValue);
            }

            @Override
            public void onUnsubscription(String path, TopicSpecification specification,
                Topics.UnsubscribeReason reason) {
                received.add(path + " unsubscribed " + reason);
            }
        });
        final Topics topics = controller.feature(Topics.class);
        topics.addAndSet("a/x", Diffusion.newTopicSpecification(TopicType.STRING), String.class, "one")
            .get(T, TimeUnit.SECONDS);
        final SubscriptionControl control = controller.feature(SubscriptionControl.class);

        control.subscribe(client.getSessionId(), "a/x").get(T, TimeUnit.SECONDS);
        assertEquals("a/x=one", received.poll(T, TimeUnit.SECONDS));
        control.unsubscribe(client.getSessionId(), "a/x").get(T, TimeUnit.SECONDS);
        assertEquals("a/x unsubscribed CONTROL", received.poll(T, TimeUnit.SECONDS));

        assertEquals(1, control.subscribeByFilter("team is 'blue'", "?a//").get(T, TimeUnit.SECONDS)
            .numberSelected());
        assertEquals("a/x=one", received.poll(T, TimeUnit.SECONDS));
        topics.set("a/x", String.class, "two").get(T, TimeUnit.SECONDS);
        assertEquals("a/x=two", received.poll(T, TimeUnit.SECONDS));
        assertEquals(1, control.unsubscribeByFilter("team is 'blue'", "?a//").get(T, TimeUnit.SECONDS)
            .numberSelected());
        assertEquals("a/x unsubscribed CONTROL", received.poll(T, TimeUnit.SECONDS));

        final ExecutionException unknown = assertThrows(ExecutionException.class,
            () -> control.subscribe(server.getState().newSessionId(), "a/x").get(T, TimeUnit.SECONDS));
        assertTrue(unknown.getCause() instanceof NoSuchSessionException, unknown.toString());
        client.close();
        controller.close();
    }

    @Test
    void securityChangesPrincipalAndAnswersPermissionsFromTheStore() throws Exception {
        final Session admin = open("admin", "password");
        final SecurityControl securityControl = admin.feature(SecurityControl.class);
        securityControl.updateStore(securityControl.scriptBuilder()
            .setGlobalPermissions("OPERATOR", Set.of(VIEW_SESSION))
            .setRoleIncludes("OPERATOR", Set.of("READER"))
            .setGlobalPermissions("READER", Set.of(REGISTER_HANDLER))
            .setDefaultPathPermissions("READER", Set.of(READ_TOPIC))
            .setPathPermissions("READER", "a", Set.of(UPDATE_TOPIC))
            .isolatePath("a/c")
            .script()).get(T, TimeUnit.SECONDS);
        final SystemAuthenticationControl system = admin.feature(SystemAuthenticationControl.class);
        system.updateStore(system.scriptBuilder().addPrincipal("fred", "secret", Set.of("OPERATOR")).script())
            .get(T, TimeUnit.SECONDS);

        final Security security = admin.feature(Security.class);
        assertFalse(security.changePrincipal("fred", Diffusion.credentials().password("wrong"))
            .get(T, TimeUnit.SECONDS));
        assertEquals("admin", property(admin, admin, Session.PRINCIPAL));
        assertTrue(security.changePrincipal("fred", Diffusion.credentials().password("secret"))
            .get(T, TimeUnit.SECONDS));
        assertEquals("fred", property(admin, admin, Session.PRINCIPAL));
        assertEquals(Set.of("OPERATOR"), Diffusion.stringToRoles(property(admin, admin, Session.ROLES)));

        assertEquals(Set.of(VIEW_SESSION, REGISTER_HANDLER),
            security.getGlobalPermissions().get(T, TimeUnit.SECONDS));
        assertEquals(Set.of(UPDATE_TOPIC), security.getPermissionsForPath("a/b").get(T, TimeUnit.SECONDS));
        assertEquals(Set.of(READ_TOPIC), security.getPermissionsForPath("a/c/d").get(T, TimeUnit.SECONDS));
        assertEquals(Set.of(READ_TOPIC), security.getPermissionsForPath("b").get(T, TimeUnit.SECONDS));
        admin.close();
    }

    @Test
    void securityAndSystemAuthenticationStoresAreReadAndUpdatedByScript() throws Exception {
        final Session admin = open("admin", "password");
        final SecurityControl security = admin.feature(SecurityControl.class);
        security.updateStore(security.scriptBuilder()
            .setRolesForNamedSessions(Set.of("CLIENT"))
            .setGlobalPermissions("ADMINISTRATOR", Set.of(GlobalPermission.CONTROL_SERVER))
            .setPathPermissions("CLIENT", "a/b", Set.of(PathPermission.READ_TOPIC))
            .setRoleIncludes("ADMINISTRATOR", Set.of("CLIENT"))
            .isolatePath("a")
            .script()).get(T, TimeUnit.SECONDS);
        final SecurityControl.SecurityConfiguration configuration = security.getSecurity().get(T, TimeUnit.SECONDS);
        assertEquals(Set.of("CLIENT"), configuration.getRolesForNamedSessions());
        assertEquals(Set.of("a"), configuration.getIsolatedPaths());
        final SecurityControl.Role administrator = configuration.getRoles().get(0);
        assertEquals("ADMINISTRATOR", administrator.getName());
        assertEquals(Set.of(GlobalPermission.CONTROL_SERVER), administrator.getGlobalPermissions());
        assertEquals(Set.of(PathPermission.READ_TOPIC), configuration.getRoles().get(1).getPathPermissions().get("a/b"));

        final ExecutionException bad = assertThrows(ExecutionException.class,
            () -> security.updateStore("set \"X\" permissions [NOT_A_PERMISSION]").get(T, TimeUnit.SECONDS));
        assertTrue(bad.getCause() instanceof ScriptException, bad.toString());

        final SystemAuthenticationControl system = admin.feature(SystemAuthenticationControl.class);
        system.updateStore(system.scriptBuilder()
            .addPrincipal("fred", "secret", Set.of("OPERATOR"))
            .denyAnonymousConnections()
            .script()).get(T, TimeUnit.SECONDS);
        final SystemAuthenticationControl.SystemAuthenticationConfiguration store =
            system.getSystemAuthentication().get(T, TimeUnit.SECONDS);
        assertEquals(SystemAuthenticationControl.AnonymousConnectionAction.DENY, store.getAnonymousAction());
        assertEquals(2, store.getPrincipals().size());

        final Session fred = open("fred", "secret");
        assertEquals(Set.of("CLIENT", "OPERATOR"),
            Diffusion.stringToRoles(property(admin, fred, Session.ROLES)));
        fred.close();
        assertThrows(AuthenticationException.class, () -> Diffusion.sessions().open(url));
        admin.close();
    }

    @Test
    void registeredAuthenticatorIsConsultedWhenASessionOpens() throws Exception {
        final Session admin = open("admin", "password");
        admin.feature(AuthenticationControl.class).setAuthenticationHandler("guests",
            new AuthenticationControl.ControlAuthenticator() {
                @Override
                public void authenticate(String principal, Credentials credentials,
                    Map<String, String> sessionProperties, Map<String, String> proposedProperties,
                    Callback callback) {
                    if (principal.equals("guest")) {
                        final Map<String, String> granted = new HashMap<>();
                        granted.put("level", "guest");
                        callback.allow(granted);
                    }
                    else if (principal.equals("intruder")) {
                        callback.deny();
                    }
                    else {
                        callback.abstain();
                    }
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onError(ErrorReason errorReason) {
                }
            }).get(T, TimeUnit.SECONDS);

        final Session guest = open("guest", "anything");
        assertEquals("guest", property(admin, guest, "level"));
        guest.close();
        assertThrows(AuthenticationException.class, () -> open("intruder", "x"));
        open("admin", "password").close(); // abstained: the system store decides
        admin.close();
    }

    @Test
    void messagingToAFilterAndARequestStreamThenPingsAndSessionLocks() throws Exception {
        final Session sender = open("admin", "password");
        final Session receiver = Diffusion.sessions().principal("admin").password("password")
            .property("team", "blue").open(url);
        receiver.feature(Messaging.class).setRequestStream("svc/echo", String.class, String.class,
            new Messaging.RequestStream<String, String>() {
                @Override
                public void onRequest(String path, String request, Responder<String> responder) {
                    responder.respond(request.toUpperCase());
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onError(ErrorReason errorReason) {
                }
            });

        final Messaging messaging = sender.feature(Messaging.class);
        assertEquals("HELLO", messaging.sendRequest(receiver.getSessionId(), "svc/echo", "hello", String.class,
            String.class).get(T, TimeUnit.SECONDS));
        final BlockingQueue<String> responses = new LinkedBlockingQueue<>();
        assertEquals(1, messaging.sendRequestToFilter("team is 'blue'", "svc/echo", "hi", String.class, String.class,
            new Messaging.FilteredRequestCallback.Default<String>() {
                @Override
                public void onResponse(SessionId sessionId, String response) {
                    responses.add(sessionId + " " + response);
                }
            }).get(T, TimeUnit.SECONDS));
        assertEquals(receiver.getSessionId() + " HI", responses.poll(T, TimeUnit.SECONDS));

        // Pings
        final Pings.PingDetails ping = sender.feature(Pings.class).pingServer().get(T, TimeUnit.SECONDS);
        assertTrue(ping.getRoundTripTime() >= 0);

        // Session locks: the second session waits until the first releases
        final Session.SessionLock lock = sender.lock("resource").get(T, TimeUnit.SECONDS);
        assertEquals("resource", lock.getName());
        final java.util.concurrent.CompletableFuture<Session.SessionLock> waiting = receiver.lock("resource");
        Thread.sleep(200);
        assertFalse(waiting.isDone());
        assertTrue(lock.unlock().get(T, TimeUnit.SECONDS));
        assertNotNull(waiting.get(T, TimeUnit.SECONDS));
        assertTrue(waiting.get().getSequence() > lock.getSequence());

        sender.close();
        receiver.close();
    }

    @Test
    void gatewayControlListsTheConfigurationOfAServiceThatAnswersOnAnotherThread() throws Exception {
        final Gateway.RequestStream service = new Gateway.RequestStream() {
            @Override
            public void getConfiguration(Gateway.ConfigurationResponder responder) {
                CompletableFuture.runAsync(() -> responder.respond("schema", "{\"late\":true}"),
                    CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS));
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onError(ErrorReason errorReason) {
            }
        };
        final Gateway.ServiceRegistration registration = DiffusionGateway.sessions("TestGateway", "g1")
            .principal("admin").password("password").open(url).feature(Gateway.class)
            .register(new Gateway.ServiceRequestStream() {
                @Override
                public void onClose() {
                }

                @Override
                public void onError(ErrorReason errorReason) {
                }
            }, List.of(DiffusionGateway.newServiceType("T", "", ""))).get(T, TimeUnit.SECONDS);
        registration.complete(List.of(DiffusionGateway.newService("T", "s1", "", "{}", service)));

        final GatewayControl control = open("admin", "password").feature(GatewayControl.class);
        final SessionId gateway = GatewayTestSupport.gatewaySession(control, "TestGateway", "g1");
        assertEquals("{\"late\":true}",
            control.getServices(gateway).get(T, TimeUnit.SECONDS).getServices().get(0).getConfiguration());
    }
}
