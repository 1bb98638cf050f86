/*
 * Writes each sample value with its serialiser into a byte buffer, reads it back with the same
 * serialiser, and requires an equal value with no bytes left over. Four providers supply the cases
 * as name, serialiser and value triples, and the name becomes the display name. Some serialisers
 * are composed from shared ones, such as the session id, conversation id and request serialisers.
 * Passing depends on each value class having a value-based equals, and set contents compare
 * without regard to order.
 */
package com.dortaria.diffusion.command.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKeySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.Protocol24GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.operations.InvokeOperationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.AddServiceRequest;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceId;
import com.dortaria.diffusion.command.commands.gateway.services.GetServicesResponse;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItem;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusRequest;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusResponse;
import com.dortaria.diffusion.command.commands.security.SecurityConfigurationImpl;
import com.dortaria.diffusion.command.commands.security.SecurityConfigurationSerialiser;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.MatchesSessionPropertyValidationImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.SystemPrincipalImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationImpl.ValuesSessionPropertyValidationImpl;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.security.common.RoleImpl;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfoSerialiser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Round trips of the request and response serialisers used by the gateway and the adapters, and of
 * the security configuration, system authentication configuration and subscription notification
 * serialisers, obtained as the service definitions obtain them.
 */
class CommandSerialiserRoundTripTest {

    /**
     * Shared by the messaging serialisers, which need the data types to write and read the typed
     * values.
     */
    private static final DataTypes DATA_TYPES = new DataTypesImpl();
    private static final SessionIdSerialiser SESSION_IDS = new SessionIdSerialiser();
    private static final ConversationIdSerialiser CIDS = new ConversationIdSerialiser();
    /**
     * Supplies the security, system authentication and topic specification info serialisers by
     * class in the configurations provider.
     */
    private static final SerialisationContext SERIALISERS = new SerialisationContext();

    /**
     * One request serialiser instance is used on its own and also as the inner serialiser of the
     * client request. The add request appears in both cases, so the nested form is checked against
     * the same value.
     */
    static Stream<Arguments> gatewayRequests() {
        final GatewayRequestSerialiser requests = new GatewayRequestSerialiser();
        // The detail's last argument is JSON text, which must come back character for character.
        final AddServiceRequest add = new AddServiceRequest(
            new GatewayServiceDetail(new GatewayServiceId("KAFKA", "orders"), "orders feed", "{\"a\":1}"));
        // The client list case holds two keys that share their first field, so only the second
        // field tells them apart after reading.
        return Stream.of(
            Arguments.of("get status", requests, GetStatusRequest.GET_STATUS_REQUEST),
            Arguments.of("invoke", requests, new InvokeOperationRequest("pause", "{}")),
            Arguments.of("add service", requests, add),
            Arguments.of("client request", new GatewayClientRequestSerialiser(SESSION_IDS, requests),
                new GatewayClientRequest(new SessionIdImpl(7L, 42L), add)),
            Arguments.of("client key", new GatewayClientKeySerialiser(), new GatewayClientKey("adapter", "a#1")),
            Arguments.of("client list", new GatewayClientListSerialiser(new GatewayClientKeySerialiser()),
                new GatewayClientList(Arrays.asList(new GatewayClientKey("t", "1"), new GatewayClientKey("t", "2")))));
    }

    static Stream<Arguments> gatewayResponses() {
        // The second status item has a null last field, so the serialiser must carry a null
        // string; the instants are given in whole milliseconds.
        final GetStatusResponse status = new GetStatusResponse(GatewayRequestType.GET_STATUS, Arrays.asList(
            new GatewayStatusItem(Gateway.StatusItem.Level.RED, Instant.ofEpochMilli(1234L), "down", "no broker"),
            new GatewayStatusItem(Gateway.StatusItem.Level.GREEN, Instant.ofEpochMilli(5678L), "up", null)));
        final GetServicesResponse services = new GetServicesResponse(Collections.singletonList(
            new GatewayServiceDetail(new GatewayServiceId("REST", "poll"), "poller", "{}")));
        // The same status value is written by both the default and the protocol 24 response
        // serialisers, so each must round trip it on its own.
        return Stream.of(
            Arguments.of("status", new GatewayResponseSerialiser(), status),
            Arguments.of("status p24", new Protocol24GatewayResponseSerialiser(), status),
            Arguments.of("services", new GatewayResponseSerialiser(), services));
    }

    static Stream<Arguments> topicAndMessaging() {
        final DataType<String> string = DATA_TYPES.string();
        // The payload is "hello" in the string data type's encoding. The send, response and
        // forward cases share it, along with the type used to read it back.
        final IBytes value = IBytes.toIBytes(string.toBytes("hello"));
        // The forward case also carries a conversation id, a session id and a one-entry session
        // property map, so its serialiser is built from the conversation id, session id and data
        // type parts.
        return Stream.of(
            Arguments.of("topic add", new Protocol14TopicAddRequestSerialiser(new Protocol14TopicSpecificationSerialiser()),
                new TopicAddRequest("a/b", new TopicSpecificationImpl(TopicType.JSON))),
            Arguments.of("add result", new AddTopicResultSerialiser(), AddTopicResult.EXISTS),
            Arguments.of("send", new MessagingSendRequestSerialiser(DATA_TYPES), new MessagingSendRequest("svc/x", string, value)),
            Arguments.of("response", new MessagingResponseSerialiser(DATA_TYPES), new MessagingResponse(string, value)),
            Arguments.of("forward", new MessagingClientForwardSendRequestSerialiser(CIDS, SESSION_IDS, DATA_TYPES),
                new MessagingClientForwardSendRequest(new ConversationId(9L), new SessionIdImpl(1L, 2L), "svc/x",
                    Collections.singletonMap("$Principal", "bob"), string, value)),
            Arguments.of("count", new CountOrParserErrorsSerialiser2(null), new CountOrParserErrors(3)));
    }

    /**
     * A HashMap is used for the path permissions; map equality ignores order, so whatever
     * iteration order the serialiser sees does not affect the check.
     */
    static Stream<Arguments> configurations() {
        final Map<String, Set<PathPermission>> paths = new HashMap<>();
        paths.put("a/b", EnumSet.of(PathPermission.READ_TOPIC, PathPermission.EXPOSE_BRANCH));
        // The two roles cover opposite extremes. One has global, default-path and per-path
        // permissions, a set of role names and a string last argument. The other has every
        // collection empty and null as its last argument.
        final List<SecurityControl.Role> roles = Arrays.asList(
            new RoleImpl("ADMIN", EnumSet.of(GlobalPermission.CONTROL_SERVER, GlobalPermission.MODIFY_TOPIC_VIEWS),
                EnumSet.of(PathPermission.SELECT_TOPIC), paths, set("CLIENT"), "admin"),
            new RoleImpl("CLIENT", EnumSet.noneOf(GlobalPermission.class), EnumSet.noneOf(PathPermission.class),
                Collections.emptyMap(), set(), null));

        // The LinkedHashMap fixes the order of the two session property validations, one of each
        // kind: a set of allowed values and a pattern.
        final Map<String, SessionPropertyValidation> trusted = new LinkedHashMap<>();
        trusted.put("$Country", new ValuesSessionPropertyValidationImpl(set("UK", "FR")));
        trusted.put("Tier", new MatchesSessionPropertyValidationImpl("[0-9]+"));
        // One principal has null as its last argument and the other has a string, so both forms
        // must be read back.
        final List<SystemPrincipal> principals = Arrays.asList(
            new SystemPrincipalImpl("admin", set("ADMIN"), null),
            new SystemPrincipalImpl("client", set("CLIENT", "TOPIC_CONTROL"), "admin"));

        // Each of these is fetched once and used for several cases, so one serialiser instance
        // must handle both full and empty values.
        final Serialiser<?> security = SERIALISERS.getInstance(SecurityConfigurationSerialiser.class);
        final Serialiser<?> systemAuthentication =
            SERIALISERS.getInstance(SystemAuthenticationConfigurationSerialiser.class);
        // The deny case passes null where the allow case passes a role set, with empty collections
        // elsewhere. The topic specification info case adds one property to a JSON specification.
        return Stream.of(
            Arguments.of("security", security,
                new SecurityConfigurationImpl(set("CLIENT"), set("CLIENT", "ADMIN"), roles, set("a/b"))),
            Arguments.of("empty security", security,
                new SecurityConfigurationImpl(set(), set(), Collections.emptyList(), set())),
            Arguments.of("system authentication, allow", systemAuthentication,
                new SystemAuthenticationConfigurationImpl(principals, AnonymousConnectionAction.ALLOW,
                    set("CLIENT"), trusted)),
            Arguments.of("system authentication, deny", systemAuthentication,
                new SystemAuthenticationConfigurationImpl(Collections.emptyList(), AnonymousConnectionAction.DENY,
                    null, Collections.emptyMap())),
            Arguments.of("topic specification info", SERIALISERS.getInstance(TopicSpecificationInfoSerialiser.class),
                new TopicSpecificationInfo(17, "a/b/c",
                    new TopicSpecificationImpl(TopicType.JSON).withProperty("PERSISTENT", "false"))));
    }

    /**
     * JUnit hands each provider's serialiser over as Serialiser<Object>; the generic type is not
     * checked at run time, so a mismatched value would fail inside write rather than here.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource({ "gatewayRequests", "gatewayResponses", "topicAndMessaging", "configurations" })
    void roundTrip(String name, Serialiser<Object> serialiser, Object value) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, value);
        final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // The input stream covers exactly the written bytes, so equality alone would not catch a
        // serialiser that writes more than it reads; the next check does.
        assertEquals(value, serialiser.read(in));
        // Any bytes left unread mean that write and read disagree on the format, even when the
        // value compares equal.
        assertEquals(0, in.available(), "unread bytes");
    }

    @SafeVarargs
    private static <E> Set<E> set(E... elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}
