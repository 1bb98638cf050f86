/*
 * Stand-in for the publish/subscribe server: the handlers of the services clients call. It is not
 * the real server.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.ACQUIRE_SESSION_LOCK;
import static com.dortaria.diffusion.command.services.definition.CommonServices.ADD_AND_SET_TOPIC;
import static com.dortaria.diffusion.command.services.definition.CommonServices.APPLY_JSON_PATCH;
import static com.dortaria.diffusion.command.services.definition.CommonServices.CANCEL_ACQUIRE_SESSION_LOCK;
import static com.dortaria.diffusion.command.services.definition.CommonServices.CHECK_UPDATE_STREAM;
import static com.dortaria.diffusion.command.services.definition.CommonServices.CREATE_UPDATE_STREAM;
import static com.dortaria.diffusion.command.services.definition.CommonServices.CREATE_UPDATE_STREAM_AND_SET;
import static com.dortaria.diffusion.command.services.definition.CommonServices.FETCH_QUERY;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GATEWAY_CLIENT_REQUEST;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GATEWAY_REGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GATEWAY_REQUEST;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GATEWAY_SAVE_CONFIGURATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GATEWAY_VALIDATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_GATEWAY_CLIENTS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_SESSION_PROPERTIES;
import static com.dortaria.diffusion.command.services.definition.CommonServices.MESSAGE_RECEIVER_CONTROL_DEREGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.MESSAGE_RECEIVER_CONTROL_REGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.MESSAGING_RECEIVER_CLIENT;
import static com.dortaria.diffusion.command.services.definition.CommonServices.MESSAGING_RECEIVER_CONTROL_DEREGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.MESSAGING_RECEIVER_CONTROL_REGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.MESSAGING_RECEIVER_SERVER;
import static com.dortaria.diffusion.command.services.definition.CommonServices.MESSAGING_SEND;
import static com.dortaria.diffusion.command.services.definition.CommonServices.MISSING_TOPIC;
import static com.dortaria.diffusion.command.services.definition.CommonServices.NOTIFY_SUBSCRIPTION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.NOTIFY_UNSUBSCRIPTION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.REGISTER_GATEWAY_CLIENT;
import static com.dortaria.diffusion.command.services.definition.CommonServices.RELEASE_SESSION_LOCK;
import static com.dortaria.diffusion.command.services.definition.CommonServices.REMOVE_GATEWAY_CLIENT;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SET_SESSION_PROPERTIES;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SET_TOPIC;
import static com.dortaria.diffusion.command.services.definition.CommonServices.STREAM_ADD_AND_SET_TOPIC;
import static com.dortaria.diffusion.command.services.definition.CommonServices.STREAM_ADD_TOPIC;
import static com.dortaria.diffusion.command.services.definition.CommonServices.STREAM_APPLY_DELTA;
import static com.dortaria.diffusion.command.services.definition.CommonServices.STREAM_SET_TOPIC;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SUBSCRIBE;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SYSTEM_PING;
import static com.dortaria.diffusion.command.services.definition.CommonServices.TOPIC_ADD;
import static com.dortaria.diffusion.command.services.definition.CommonServices.TOPIC_CONTROL_DEREGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.TOPIC_CONTROL_REGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.TOPIC_REMOVAL;
import static com.dortaria.diffusion.command.services.definition.CommonServices.UNSUBSCRIBE;
import static com.dortaria.diffusion.command.services.definition.CommonServices.USER_PING;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.Topics.UnsubscribeReason;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicResult;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.SimpleTopicSizeInfo;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetail;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayConnectedClientDetails;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.constraints.Locked;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jsonpatch.JsonPatchException;
import com.github.fge.jsonpatch.JsonPatchOperation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in server's service handlers. Requests are looked up by service id in
 * {@link CommonServices#BY_SERVICE_ID}, read with the definition's request serialiser for the
 * client's type and protocol, handled, and answered with the response serialiser under the same
 * conversation id. Requests the server itself sends (notifications, forwarded messaging and
 * gateway requests, missing-topic notifications) are written the same way.
 */
@ThreadSafe
public final class Services {

    private static final Logger LOG = LoggerFactory.getLogger(Services.class);

    private final ServerState state;
    private final DataTypes dataTypes;
    private final SerialisationContext serialisers;
    private final Constraints constraints;
    private final Handler<?, ?>[] handlers = new Handler<?, ?>[CommonServices.BY_SERVICE_ID.length];
    final ClientControlServices clientControl;
    final SecurityServices security;
    final AuthenticationServices authentication;
    final TopicNotificationServices topicNotifications;
    private final TimeSeriesServices timeSeries;

    @GuardedBy("this")
    private final Map<Integer, Long> streamGenerations = new HashMap<>();
    @GuardedBy("this")
    private long nextGeneration = 1;
    @GuardedBy("this")
    private final List<Registration> missingTopicHandlers = new ArrayList<>();
    @GuardedBy("this")
    private final List<Registration> requestHandlers = new ArrayList<>();
    @GuardedBy("this")
    private final Map<String, Lock> locks = new HashMap<>();
    @GuardedBy("this")
    private long nextLockSequence = 1;
    @GuardedBy("this")
    private final Map<String, GatewayClient> gatewayConfigurations = new LinkedHashMap<>();
    @GuardedBy("this")
    private final Map<String, ServerConnection> gatewaySessions = new LinkedHashMap<>();
    @GuardedBy("this")
    private final Map<String, Gateway.ConfigurationMode> gatewayModes = new HashMap<>();

    Services(ServerState state, DataTypes dataTypes) {
        this.state = state;
        this.dataTypes = dataTypes;
        serialisers = new SerialisationContext(dataTypes);
        constraints = new Constraints(dataTypes);
        registerHandlers();
        clientControl = new ClientControlServices(this, state);
        security = new SecurityServices(this, state.users());
        authentication = new AuthenticationServices(this, security);
        new MessagingServices(this, state);
        new MetricsServices(this, state);
        new RemoteServersServices(this);
        timeSeries = new TimeSeriesServices(this, state);
        topicNotifications = new TopicNotificationServices(this, state);
        new TopicViewsServices(this);
        new SessionTreesServices(this);
        new SubscriptionControlServices(this, state);
    }

    <C, R> void on(ServiceDefinition<C, R> definition, Handler<C, R> handler) {
        handlers[definition.getID()] = handler;
    }

    private void registerHandlers() {
        // Session
        on(SYSTEM_PING, (session, request, reply) -> reply.respond(com.dortaria.diffusion.command.commands.ping.PingResponse.PING_RESPONSE));
        on(USER_PING, (session, request, reply) -> reply.respond(com.dortaria.diffusion.command.commands.ping.PingResponse.PING_RESPONSE));

        // Topics
        on(TOPIC_ADD, (session, request, reply) ->
            reply.respond(addTopic(request.getTopicPath(), request.getSpecification(), null, session)));
        on(ADD_AND_SET_TOPIC, (session, request, reply) -> {
            check(session, request.getConstraint(), state.getTopic(request.getPath()));
            reply.respond(addTopic(request.getPath(), request.getTopicSpecification(), request.getValue(), session));
        });
        on(SET_TOPIC, (session, request, reply) -> {
            final Topic topic = check(session, request.getConstraint(), state.existingTopic(request.getPath()));
            set(session, topic, request.getTopicType(), request.getValue());
            reply.respond(null);
        });
        on(APPLY_JSON_PATCH, (session, request, reply) -> {
            final Topic topic = check(session, request.getConstraint(), state.existingTopic(request.getPath()));
            checkType(topic, TopicType.JSON);
            final JsonPatchOperation[] operations;
            try {
                // An operation missing its path or value is refused as unparsable, not left to fail when applied
                operations = Constraints.MAPPER.readerFor(JsonPatchOperation[].class)
                    .with(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES).readValue(request.getPatch());
            }
            catch (JsonProcessingException e) {
                throw error(ErrorReasonException.INVALID_JSON_PATCH, e.getOriginalMessage());
            }
            JsonNode value = topic.getValue() == null ? Constraints.MAPPER.nullNode() : constraints.read(topic.getValue());
            for (int i = 0; i < operations.length; i++) {
                try {
                    value = operations[i].apply(value);
                }
                catch (JsonPatchException e) {
                    reply.respond(i);
                    return;
                }
            }
            state.setValue(topic, IBytes.toIBytes(dataTypes.json().fromJsonString(value.toString())));
            reply.respond(-1);
        });
        on(TOPIC_REMOVAL, (session, request, reply) ->
            reply.respond(state.removeTopics(state.parseSelector(request.getSelector()))));
        on(SUBSCRIBE, (session, selector, reply) -> {
            final List<Topic> selected = state.subscribe(session, selector);
            if (selected.isEmpty()) {
                notifyMissingTopic(session, selector, () -> reply.respond(null));
            }
            else {
                reply.respond(null);
            }
        });
        on(UNSUBSCRIBE, (session, selector, reply) -> {
            state.unsubscribe(session, selector, UnsubscribeReason.REQUESTED);
            reply.respond(null);
        });
        on(FETCH_QUERY, (session, query, reply) -> {
            final TopicSelector selector = state.parseSelector(query.getSelector());
            final List<Topic> selected = state.select(selector);
            if (selected.isEmpty()) {
                // The handler may have added topics: they are selected again once it has answered
                notifyMissingTopic(session, query.getSelector(), () -> reply.respond(fetch(query, state.select(selector))));
            }
            else {
                reply.respond(fetch(query, selected));
            }
        });

        // Update streams
        on(CREATE_UPDATE_STREAM, (session, request, reply) -> reply.respond(new CreateUpdateStreamResponse(
            newStream(check(session, request.getConstraint(), state.existingTopic(request.getPath()))))));
        on(CREATE_UPDATE_STREAM_AND_SET, (session, request, reply) -> {
            final Topic topic = check(session, request.getConstraint(), state.existingTopic(request.getPath()));
            set(session, topic, request.getTopicType(), request.getValue());
            final UpdateStreamId id = newStream(topic);
            reply.respond(new CreateUpdateStreamResponse(id));
        });
        on(CHECK_UPDATE_STREAM, (session, id, reply) -> {
            streamTopic(id);
            reply.respond(null);
        });
        on(STREAM_SET_TOPIC, (session, request, reply) -> {
            set(session, streamTopic(request.getStreamId()), null, request.getBytes());
            reply.respond(null);
        });
        on(STREAM_APPLY_DELTA, (session, request, reply) -> {
            final Topic topic = streamTopic(request.getStreamId());
            final IBytes value =
                topic.getSpecification().getType() == TopicType.TIME_SERIES ? timeSeries.latestValue(topic) : topic.getValue();
            if (value == null) {
                throw error(ErrorReasonException.DELTA_WITHOUT_VALUE, "Topic '" + topic.getPath() + "' has no value");
            }
            final DeltaType<Bytes, BinaryDelta> deltaType = state.dataTypeOf(topic).serializedBinaryDeltaType();
            final Bytes newValue = deltaType.apply(value, deltaType.readDelta(request.getBytes()));
            set(session, topic, null, IBytes.toIBytes(newValue));
            reply.respond(null);
        });
        on(STREAM_ADD_TOPIC, (session, request, reply) -> reply.respond(streamAddTopic(session,
            request.getConstraint(), request.getPath(), request.getTopicSpecification(), null)));
        on(STREAM_ADD_AND_SET_TOPIC, (session, request, reply) -> reply.respond(streamAddTopic(session,
            request.getConstraint(), request.getPath(), request.getTopicSpecification(), request.getValue())));

        // Missing topic handlers
        on(TOPIC_CONTROL_REGISTRATION, (session, request, reply) -> {
            final TopicControlRegistrationParameters parameters = request.getParameters();
            if (parameters.getServiceDefinition().getID() != MISSING_TOPIC.getID()) {
                reply.fail(ErrorReason.UNSUPPORTED, "Only missing topic handlers are supported");
                return;
            }
            synchronized (this) {
                missingTopicHandlers.add(new Registration(session, branch(parameters.getTopicPath()),
                    request.getConversationId(), Collections.emptyList()));
            }
            reply.respond(null);
        });
        on(TOPIC_CONTROL_DEREGISTRATION, (session, parameters, reply) -> {
            synchronized (this) {
                missingTopicHandlers.removeIf(r -> r.session == session && r.path.equals(branch(parameters.getTopicPath())));
            }
            reply.respond(null);
        });

        // Messaging
        on(MESSAGING_RECEIVER_CONTROL_REGISTRATION, (session, request, reply) -> {
            final MessageReceiverControlRegistrationParameters parameters = request.getParameters();
            synchronized (this) {
                for (Registration r : requestHandlers) {
                    if (r.path.equals(parameters.getTopicPath()) && r.session != session) {
                        reply.fail(ErrorReason.HANDLER_CONFLICT, "A handler is registered for " + r.path);
                        return;
                    }
                }
                requestHandlers.add(new Registration(session, parameters.getTopicPath(), request.getConversationId(),
                    parameters.getSessionProperties()));
            }
            reply.respond(null);
        });
        on(MESSAGING_RECEIVER_CONTROL_DEREGISTRATION, (session, parameters, reply) -> {
            synchronized (this) {
                requestHandlers.removeIf(r -> r.session == session && r.path.equals(parameters.getTopicPath()));
            }
            reply.respond(null);
        });
        on(MESSAGE_RECEIVER_CONTROL_REGISTRATION, (session, request, reply) ->
            reply.fail(ErrorReason.UNSUPPORTED, "Message receivers are not supported"));
        on(MESSAGE_RECEIVER_CONTROL_DEREGISTRATION, (session, request, reply) -> reply.respond(null));
        on(MESSAGING_SEND, (session, request, reply) -> {
            final Registration handler = requestHandler(request.getPath());
            if (handler == null) {
                reply.fail(ErrorReason.UNHANDLED_MESSAGE, "No handler for " + request.getPath());
                return;
            }
            final Map<String, String> properties = new HashMap<>();
            for (String key : handler.properties) {
                final String value = session.getProperties().get(key);
                if (value != null) {
                    properties.put(key, value);
                }
            }
            request(handler.session, MESSAGING_RECEIVER_CLIENT,
                new MessagingClientForwardSendRequest(handler.cid, session.getSessionId(), request.getPath(),
                    properties, request.getDataType(), request.getRequest()),
                reply);
        });
        on(MESSAGING_RECEIVER_SERVER, (session, request, reply) ->
            request(state.requireSession(request.getSessionId()), MESSAGING_SEND,
                new MessagingSendRequest(request.getPath(), request.getDataType(), request.getRequest()), reply));

        // Session locks
        on(ACQUIRE_SESSION_LOCK, (session, request, reply) -> acquire(session, request.getLockName(), request.getRequestId(),
            request.getScope(), reply));
        on(CANCEL_ACQUIRE_SESSION_LOCK, (session, request, reply) -> {
            synchronized (this) {
                final Lock lock = locks.get(request.getLockName());
                if (lock != null) {
                    lock.waiting.removeIf(w -> w.session == session && w.requestId == request.getRequestId());
                }
            }
            reply.respond(null);
        });
        on(RELEASE_SESSION_LOCK, (session, acquisition, reply) -> reply.respond(release(session, acquisition)));

        // Session properties
        on(GET_SESSION_PROPERTIES, (session, request, reply) -> {
            final ServerConnection target = state.findSession(request.getSessionId().toString());
            reply.respond(target == null ? GetSessionPropertiesResult.NO_SUCH_SESSION :
                new GetSessionPropertiesResult(
                    ClientControlServices.select(target.getProperties(), request.getRequiredProperties())));
        });
        on(SET_SESSION_PROPERTIES, (session, request, reply) ->
            reply.respond(new SetSessionPropertiesResult(clientControl.setProperties(
                state.requireSession(request.getSessionId()), request.getOverwriteProperties(),
                request.getRemoveProperties()))));

        // Gateways
        on(GATEWAY_VALIDATION, (session, request, reply) -> {
            final ServerConnection active;
            synchronized (this) {
                active = gatewaySessions.get(request.getClientKey().toStringKey());
                gatewayModes.put(request.getClientKey().toStringKey(), request.getConfigurationMode());
            }
            reply.respond(active == null || active == session || active.isClosed() ?
                Gateway.GatewayValidationResponse.VALID_ACTIVE : Gateway.GatewayValidationResponse.VALID_PASSIVE);
        });
        on(GATEWAY_REGISTRATION, (session, client, reply) -> reply.respond(registerGateway(session, client)));
        on(GATEWAY_SAVE_CONFIGURATION, (session, client, reply) -> {
            synchronized (this) {
                gatewayConfigurations.put(client.getKey().toStringKey(), client);
            }
            System.out.println("gateway configuration saved " + client.getKey());
            reply.respond(null);
        });
        on(REGISTER_GATEWAY_CLIENT, (session, key, reply) -> {
            synchronized (this) {
                gatewayConfigurations.putIfAbsent(key.toStringKey(), new GatewayClient(key, "", ""));
            }
            reply.respond(null);
        });
        on(REMOVE_GATEWAY_CLIENT, (session, key, reply) -> {
            synchronized (this) {
                gatewayConfigurations.remove(key.toStringKey());
            }
            reply.respond(null);
        });
        on(GET_GATEWAY_CLIENTS, (session, request, reply) -> {
            final List<GatewayClientKey> keys = new ArrayList<>();
            synchronized (this) {
                for (String key : gatewaySessions.keySet()) {
                    keys.add(GatewayClientKey.fromString(key));
                }
            }
            reply.respond(new GatewayClientList(keys));
        });
        on(CommonServices.GET_GATEWAY_CLIENT_DETAIL_LIST, (session, request, reply) -> {
            final List<GatewayClientDetail> details = new ArrayList<>();
            synchronized (this) {
                for (Map.Entry<String, ServerConnection> entry : gatewaySessions.entrySet()) {
                    final GatewayClientKey key = GatewayClientKey.fromString(entry.getKey());
                    // A framework gateway's type carries a leading '$'; either form selects it
                    if (matches(request.getTypes(), key.getType()) && matches(request.getIds(), key.getId())) {
                        details.add(new GatewayClientDetail(key, new GatewayConnectedClientDetails(
                            entry.getValue().getSessionId().toString(), Collections.emptySet(),
                            gatewayModes.getOrDefault(entry.getKey(), Gateway.ConfigurationMode.DYNAMIC))));
                    }
                }
            }
            reply.respond(new GatewayClientDetailList(details));
        });
        on(GATEWAY_CLIENT_REQUEST, (session, request, reply) -> {
            final ServerConnection target = state.findSession(request.getSessionId().toString());
            if (target == null) {
                reply.fail(ErrorReason.NO_SUCH_SESSION, "No gateway session " + request.getSessionId());
                return;
            }
            request(target, GATEWAY_REQUEST, request.getRequest(), reply);
        });
    }

    /**
     * Handles a service message from a client.
     *
     * @param session the session
     * @param message the message
     */
    void onServiceMessage(ServerConnection session, ServiceMessage message) {
        final IBytesInputStream in = message.getBody().asInputStream();
        try {
            switch (message.getMessageType()) {
            case ServiceMessage.REQUEST: {
                final int serviceId = ServiceMessage.parseServiceId(in);
                final long cid = ServiceMessage.parseConversationId(in);
                handleRequest(session, serviceId, cid, in);
                break;
            }
            case ServiceMessage.RESPONSE:
                ServiceMessage.parseServiceId(in);
                onResponse(session, ServiceMessage.parseConversationId(in), in);
                break;
            case ServiceMessage.RESPONSE_WITHOUT_SERVICE_ID:
                onResponse(session, ServiceMessage.parseConversationId(in), in);
                break;
            case ServiceMessage.ERROR:
                ServiceMessage.parseServiceId(in);
                onError(session, ServiceMessage.parseConversationId(in), in);
                break;
            case ServiceMessage.ERROR_WITHOUT_SERVICE_ID:
                onError(session, ServiceMessage.parseConversationId(in), in);
                break;
            default:
                LOG.warn("Unexpected service message {} from {}", message, session);
            }
        }
        catch (IOException e) {
            LOG.warn("Malformed service message from {}", session, e);
        }
    }

    private static void onResponse(ServerConnection session, long cid, InputStream in) {
        final ServerConnection.PendingResponse callback = session.takePending(cid);
        if (callback != null) {
            callback.onResponse(in);
        }
    }

    private static void onError(ServerConnection session, long cid, InputStream in) throws IOException {
        final ServerConnection.PendingResponse callback = session.takePending(cid);
        if (callback != null) {
            final String description = EncodedDataCodec.readString(in);
            final int code = EncodedDataCodec.readInt32(in);
            callback.onError(new ErrorReason(code, description), description);
        }
    }

    @SuppressWarnings("unchecked")
    private <C, R> void handleRequest(ServerConnection session, int serviceId, long cid, InputStream in) {
        final ServiceDefinition<C, R> definition = serviceId >= 0 && serviceId < CommonServices.BY_SERVICE_ID.length ?
            (ServiceDefinition<C, R>) CommonServices.BY_SERVICE_ID[serviceId] : null;
        final Handler<C, R> handler = definition == null ? null : (Handler<C, R>) handlers[serviceId];
        final Serialiser<C> requestSerialiser = definition == null ? null :
            definition.requestSerialiserFor(serialisers, session.getClientType(), session.getProtocolVersion().asByte());
        final Serialiser<R> responseSerialiser = definition == null ? null :
            definition.responseSerialiserFor(serialisers, session.getClientType(), session.getProtocolVersion().asByte());
        final Reply<R> reply = new Reply<>(session, serviceId, cid, responseSerialiser);
        if (handler == null || requestSerialiser == null) {
            LOG.info("Unsupported service {} from {}", definition == null ? serviceId : definition, session);
            reply.fail(ErrorReason.UNSUPPORTED, "Service " + serviceId + " is not supported by the stand-in server");
            return;
        }
        try {
            final C request = requestSerialiser.read(in);
            LOG.debug("{} <- {} {}", session, definition.getName(), request);
            handler.handle(session, request, reply);
        }
        catch (ErrorReasonException e) {
            reply.fail(e.getErrorReason(), e.getErrorReason().getDescription());
        }
        catch (Exception e) {
            LOG.warn("Service {} failed for {}", definition.getName(), session, e);
            reply.fail(ErrorReason.COMMUNICATION_FAILURE, String.valueOf(e));
        }
    }

    /**
     * Sends a request to a client session, and passes its response or error to the reply.
     */
    <C, R> void request(ServerConnection target, ServiceDefinition<C, R> definition, C request, Reply<R> reply) {
        request(target, definition, request, reply::respond, reply::fail);
    }

    <C, R> void request(
            ServerConnection target,
            ServiceDefinition<C, R> definition,
            C request,
            Consumer<R> onResponse,
            ErrorHandler onError) {
        final Serialiser<C> requestSerialiser =
            definition.requestSerialiserFor(serialisers, target.getClientType(), target.getProtocolVersion().asByte());
        final Serialiser<R> responseSerialiser =
            definition.responseSerialiserFor(serialisers, target.getClientType(), target.getProtocolVersion().asByte());
        if (requestSerialiser == null || responseSerialiser == null) {
            onError.fail(ErrorReason.UNSUPPORTED, definition.getName() + " is not supported by the target session");
            return;
        }
        target.sendRequest(
            cid -> ServiceMessage.createRequest(definition.getID(), cid, requestSerialiser, request),
            new ServerConnection.PendingResponse() {
                @Override
                public void onResponse(InputStream body) {
                    final R response;
                    try {
                        response = responseSerialiser.read(body);
                    }
                    catch (IOException | RuntimeException e) {
                        onError.fail(ErrorReason.COMMUNICATION_FAILURE, String.valueOf(e));
                        return;
                    }
                    onResponse.accept(response);
                }

                @Override
                public void onError(ErrorReason reason, String description) {
                    onError.fail(reason, description);
                }
            });
    }

    /**
     * Sends a one-way notification.
     */
    <C> void notify(ServerConnection target, ServiceDefinition<C, ?> definition, C notification) {
        final Serialiser<C> serialiser =
            definition.requestSerialiserFor(serialisers, target.getClientType(), target.getProtocolVersion().asByte());
        if (serialiser == null) {
            LOG.warn("{} cannot be sent to {}", definition, target);
            return;
        }
        try {
            target.send(ServiceMessage.createRequest(definition.getID(), ConversationId.ONEWAY_CID.getId(), serialiser,
                notification));
        }
        catch (IOException e) {
            LOG.warn("Failed to write {} to {}", definition, target, e);
        }
    }

    void sendSubscription(ServerConnection session, Topic topic) {
        notify(session, NOTIFY_SUBSCRIPTION, new TopicSpecificationInfo(topic.getId(), topic.getPath(), topic.getSpecification()));
    }

    void sendUnsubscription(ServerConnection session, Topic topic, UnsubscribeReason reason) {
        notify(session, NOTIFY_UNSUBSCRIPTION, new UnsubscriptionNotification(topic.getId(), reason));
    }

    void sendValue(ServerConnection session, Topic topic, IBytes value) {
        final Message message = ClientTopicMessage.createValue(topic.getId(), value);
        session.send(message);
    }

    /**
     * @return an exception carrying the reason's code with a specific description
     */
    static ErrorReasonException error(ErrorReason reason, String description) {
        return new ErrorReasonException(new ErrorReason(reason.getReasonCode(), description));
    }

    // ---- Topics

    private AddTopicResult addTopic(String path, TopicSpecification specification, IBytes value, ServerConnection session)
            throws ErrorReasonException {
        if (path == null || !TopicPathUtilities.isValidPath(path)) {
            throw error(ErrorReasonException.TOPIC_PATH_INVALID, "Invalid topic path '" + path + "'");
        }
        if (specification == null || specification.getType() == TopicType.UNKNOWN_TOPIC_TYPE) {
            throw error(ErrorReasonException.TOPIC_SPECIFICATION_INVALID, "Invalid specification");
        }
        final boolean series = specification.getType() == TopicType.TIME_SERIES;
        final Topic added = state.addTopic(path, specification, series ? null : value);
        if (added != null) {
            if (series && value != null) {
                set(session, added, null, value);
            }
            return AddTopicResult.CREATED;
        }
        final Topic existing = state.getTopic(path);
        if (existing == null || !sameSpecification(existing.getSpecification(), specification)) {
            throw error(ErrorReasonException.TOPIC_EXISTS_MISMATCH,
                "A topic with a different specification exists at '" + path + "'");
        }
        if (value != null) {
            set(session, existing, null, value);
        }
        return AddTopicResult.EXISTS;
    }

    /**
     * Sets a topic's value; a value for a time series topic is appended to it as a new event.
     *
     * @param type the type of topic the value was sent for, or null if not given
     */
    private void set(ServerConnection session, Topic topic, TopicType type, IBytes value) throws ErrorReasonException {
        if (topic.getSpecification().getType() == TopicType.TIME_SERIES) {
            timeSeries.append(session, topic, type, value);
        }
        else {
            checkType(topic, type);
            state.setValue(topic, value);
        }
    }

    private static boolean sameSpecification(TopicSpecification a, TopicSpecification b) {
        return a.getType() == b.getType() &&
            Objects.equals(new TopicSpecificationImpl(a.getType(), a.getProperties()),
                new TopicSpecificationImpl(b.getType(), b.getProperties()));
    }

    private static TopicCreationResult creation(AddTopicResult result) {
        return result == AddTopicResult.CREATED ? TopicCreationResult.CREATED : TopicCreationResult.EXISTS;
    }

    /**
     * Adds a topic if the constraint is satisfied, and opens an update stream to the topic at the path.
     *
     * @param value the value to set, or null
     */
    private UpdateStreamAddTopicResponse streamAddTopic(ServerConnection session, UpdateConstraint constraint,
            String path, TopicSpecification specification, IBytes value) throws ErrorReasonException {
        check(session, constraint, state.getTopic(path));
        final AddTopicResult result = addTopic(path, specification, value, session);
        return new UpdateStreamAddTopicResponse(creation(result), newStream(state.existingTopic(path)));
    }

    /**
     * @param topic the topic updated, or null if there is none
     * @return the topic
     * @throws ErrorReasonException if the constraint is not satisfied
     */
    private Topic check(ServerConnection session, UpdateConstraint constraint, Topic topic) throws ErrorReasonException {
        if (!constraints.satisfied(constraint, topic, locked -> holds(session, locked))) {
            throw error(ErrorReasonException.UNSATISFIED_CONSTRAINT, "Constraint " + constraint + " is not satisfied");
        }
        return topic;
    }

    private static void checkType(Topic topic, TopicType type) throws ErrorReasonException {
        if (type != null && type != topic.getSpecification().getType()) {
            throw error(ErrorReasonException.INCOMPATIBLE_UPDATE,
                "Topic '" + topic.getPath() + "' is of type " + topic.getSpecification().getType());
        }
    }

    /**
     * @param selected the topics the query's selector selects, in path order; changed
     */
    private FetchQueryResult fetch(FetchQuery query, List<Topic> selected) {
        final List<Map<String, String>> properties = new ArrayList<>();
        final List<FetchTopicResult> results = new ArrayList<>();
        final int limit = Math.abs(query.getLimit());
        selected.removeIf(topic -> !inRange(topic.getPath(), query.getRange()));
        if (query.getLimit() < 0) {
            Collections.reverse(selected);
        }
        boolean hasMore = false;
        for (Topic topic : selected) {
            if (!query.getTopicTypes().isEmpty() && !query.getTopicTypes().contains(topic.getSpecification().getType())) {
                continue;
            }
            if (results.size() == limit) {
                hasMore = true;
                break;
            }
            int propertiesIndex = -1;
            if (query.isWithProperties()) {
                propertiesIndex = properties.indexOf(topic.getSpecification().getProperties());
                if (propertiesIndex < 0) {
                    properties.add(topic.getSpecification().getProperties());
                    propertiesIndex = properties.size() - 1;
                }
            }
            results.add(new FetchTopicResult(
                topic.getPath(),
                topic.getSpecification().getType(),
                query.isWithValues() ? topic.getValue() : null,
                propertiesIndex,
                !query.isWithSizes() ? FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO :
                    topic.getSpecification().getType() == TopicType.TIME_SERIES ? timeSeries.sizes(topic) :
                    new SimpleTopicSizeInfo(topic.getValue() == null ? 0 : topic.getValue().length())));
        }
        if (query.getLimit() < 0) {
            Collections.reverse(results);
        }
        return new FetchQueryResult(properties, results, hasMore);
    }

    /**
     * @return whether a path lies in a fetch range, in the path order of the topics selected
     */
    private static boolean inRange(String path, FetchRange range) {
        return (range.from() == null || path.compareTo(range.from().path()) > (range.from().includesPath() ? -1 : 0)) &&
            (range.to() == null || path.compareTo(range.to().path()) < (range.to().includesPath() ? 1 : 0));
    }

    /**
     * Called once the topics a selector selected have gone.
     */
    synchronized void topicsRemoved(Collection<Topic> removed) {
        for (Topic topic : removed) {
            streamGenerations.remove(topic.getId());
        }
    }

    // ---- Update streams

    private synchronized UpdateStreamId newStream(Topic topic) {
        final long generation = nextGeneration++;
        streamGenerations.put(topic.getId(), generation);
        return new UpdateStreamId(0, topic.getId(), generation);
    }

    private Topic streamTopic(UpdateStreamId id) throws ErrorReasonException {
        synchronized (this) {
            final Long generation = streamGenerations.get((int) id.getInstance());
            if (generation == null || generation != id.getGeneration()) {
                throw error(ErrorReasonException.INVALID_UPDATE_STREAM, "Update stream is no longer valid");
            }
        }
        final Topic topic = state.getTopic((int) id.getInstance());
        if (topic != null) {
            return topic;
        }
        throw error(ErrorReasonException.INVALID_UPDATE_STREAM, "Update stream topic removed");
    }

    // ---- Missing topics

    /**
     * The branch a missing topic handler registration names: the path prefix of its selector.
     */
    private String branch(String selectorOrPath) {
        try {
            return state.parseSelector(selectorOrPath).getPathPrefix();
        }
        catch (IllegalArgumentException e) {
            return selectorOrPath;
        }
    }

    /**
     * Tells the handler of the branch under which a selector's path lies that it selected
     * nothing, then runs {@code then} once the handler has answered (or at once if there is none).
     */
    private void notifyMissingTopic(ServerConnection session, String selectorExpression, Runnable then) {
        final String prefix = branch(selectorExpression);
        Registration handler = null;
        synchronized (this) {
            for (Registration r : missingTopicHandlers) {
                if (r.session != session && isUnder(prefix, r.path) &&
                    (handler == null || r.path.length() > handler.path.length())) {
                    handler = r;
                }
            }
        }
        if (handler == null) {
            then.run();
            return;
        }
        request(handler.session, MISSING_TOPIC,
            new MissingTopicRequest(handler.cid, selectorExpression, new HashMap<>(session.getProperties()),
                Collections.emptyList()),
            proceed -> then.run(),
            (reason, description) -> then.run());
    }

    private static boolean isUnder(String path, String branch) {
        return branch.isEmpty() || path.equals(branch) || path.startsWith(branch.endsWith("/") ? branch : branch + "/");
    }

    // ---- Messaging

    /**
     * @return the handler registered for the path or its nearest ancestor
     */
    private synchronized Registration requestHandler(String path) {
        Registration best = null;
        for (Registration r : requestHandlers) {
            if (isUnder(path, r.path) && (best == null || r.path.length() > best.path.length())) {
                best = r;
            }
        }
        return best;
    }

    // ---- Locks

    private void acquire(ServerConnection session, String name, long requestId, Session.SessionLockScope scope,
            Reply<SessionLockAcquisition> reply) {
        synchronized (this) {
            final Lock lock = locks.computeIfAbsent(name, n -> new Lock());
            final Waiter waiter = new Waiter(session, requestId, scope, reply);
            if (lock.owner != null) {
                lock.waiting.add(waiter);
                return;
            }
            grant(name, lock, waiter);
        }
    }

    /**
     * @return whether the session holds the lock a constraint names, with the sequence it names
     */
    private synchronized boolean holds(ServerConnection session, Locked locked) {
        final Lock lock = locks.get(locked.getLockName());
        return lock != null && lock.owner == session && lock.sequence == locked.getSequence();
    }

    private synchronized boolean release(ServerConnection session, SessionLockAcquisition acquisition) {
        final Lock lock = locks.get(acquisition.getLockName());
        if (lock == null || lock.owner != session || lock.sequence != acquisition.getSequence()) {
            return false;
        }
        grantNext(acquisition.getLockName(), lock);
        return true;
    }

    @GuardedBy("this")
    private void grantNext(String name, Lock lock) {
        lock.owner = null;
        final Waiter next = lock.waiting.poll();
        if (next == null) {
            locks.remove(name);
            return;
        }
        grant(name, lock, next);
    }

    /**
     * Gives a free lock to a waiter, with a new sequence, and tells it.
     */
    @GuardedBy("this")
    private void grant(String name, Lock lock, Waiter waiter) {
        lock.owner = waiter.session;
        lock.sequence = nextLockSequence++;
        waiter.reply.respond(new SessionLockAcquisition(name, lock.sequence, waiter.scope));
    }

    // ---- Gateways

    /**
     * @return whether a gateway type or id is selected by a set of them, where an empty or absent
     *         set selects all and a type may be named with or without its leading '$'
     */
    private static boolean matches(Set<String> selected, String value) {
        return selected == null || selected.isEmpty() || selected.contains(value) ||
            value != null && value.startsWith("$") && selected.contains(value.substring(1));
    }

    private GatewayRegistrationResponse registerGateway(ServerConnection session, GatewayClient client) {
        final String key = client.getKey().toStringKey();
        final GatewayClient result;
        synchronized (this) {
            final ServerConnection active = gatewaySessions.get(key);
            if (active != null && active != session && !active.isClosed()) {
                return new GatewayRegistrationResponse(
                    Gateway.GatewayRegistrationException.ErrorCode.DUPLICATE_CLIENT_REGISTRATION);
            }
            gatewaySessions.put(key, session);
            final GatewayClient saved = gatewayConfigurations.get(key);
            if (saved != null && saved.isConfigured() &&
                gatewayModes.getOrDefault(key, Gateway.ConfigurationMode.DYNAMIC) == Gateway.ConfigurationMode.DYNAMIC) {
                result = saved;
            }
            else {
                result = client;
                gatewayConfigurations.put(key, client);
            }
        }
        System.out.println("gateway registered " + key + " session " + session.getSessionId() +
            (result == client ? "" : " (saved configuration returned)"));
        return new GatewayRegistrationResponse(result);
    }

    // ---- Session end

    /**
     * Drops what a closed session held: handlers, locks and gateway registrations.
     */
    void sessionClosed(ServerConnection session) {
        synchronized (this) {
            missingTopicHandlers.removeIf(r -> r.session == session);
            requestHandlers.removeIf(r -> r.session == session);
            gatewaySessions.values().removeIf(s -> s == session);
            for (Iterator<Map.Entry<String, Lock>> it = new ArrayList<>(locks.entrySet()).iterator(); it.hasNext();) {
                final Map.Entry<String, Lock> entry = it.next();
                final Lock lock = entry.getValue();
                lock.waiting.removeIf(w -> w.session == session);
                if (lock.owner == session) {
                    grantNext(entry.getKey(), lock);
                }
            }
        }
    }

    /**
     * Sends a system ping to a session.
     *
     * @param session the session
     */
    void ping(ServerConnection session) {
        request(session, SYSTEM_PING, com.dortaria.diffusion.command.commands.ping.PingRequest.PING_REQUEST,
            response -> { }, (reason, description) -> LOG.debug("Ping of {} failed: {}", session, description));
    }

    // ---- Types

    /**
     * Handles one service.
     *
     * @param <C> the request type
     * @param <R> the response type
     */
    @FunctionalInterface
    interface Handler<C, R> {
        void handle(ServerConnection session, C request, Reply<R> reply) throws Exception;
    }

    /**
     * Receives an error.
     */
    @FunctionalInterface
    interface ErrorHandler {
        void fail(ErrorReason reason, String description);
    }

    /**
     * Answers one request, once.
     *
     * @param <R> the response type
     */
    static final class Reply<R> {
        private final ServerConnection session;
        private final int serviceId;
        private final long cid;
        private final Serialiser<R> serialiser;
        private boolean done;

        Reply(ServerConnection session, int serviceId, long cid, Serialiser<R> serialiser) {
            this.session = session;
            this.serviceId = serviceId;
            this.cid = cid;
            this.serialiser = serialiser;
        }

        private synchronized boolean complete() {
            if (done) {
                return false;
            }
            done = true;
            return cid != ConversationId.ONEWAY_CID.getId();
        }

        void respond(R response) {
            if (!complete()) {
                return;
            }
            try {
                session.send(session.getProtocolVersion().isAtLeast(
                    com.dortaria.diffusion.comms.connection.ProtocolVersion.PROTOCOL_18_VERSION) ?
                    ServiceMessage.createResponse(cid, serialiser, response) :
                    ServiceMessage.createProtocol9Response(serviceId, cid, serialiser, response));
            }
            catch (IOException | RuntimeException e) {
                LOG.warn("Failed to write response to service {} for {}", serviceId, session, e);
                sendError(ErrorReason.COMMUNICATION_FAILURE, String.valueOf(e));
            }
        }

        void fail(ErrorReason reason, String description) {
            if (complete()) {
                sendError(reason, description);
            }
        }

        private void sendError(ErrorReason reason, String description) {
            session.send(session.getProtocolVersion().isAtLeast(
                com.dortaria.diffusion.comms.connection.ProtocolVersion.PROTOCOL_18_VERSION) ?
                ServiceMessage.createError(cid, reason, description) :
                ServiceMessage.createProtocol9Error(serviceId, cid, reason, description));
        }
    }

    /**
     * A handler registration: missing-topic or request handler.
     */
    private static final class Registration {
        private final ServerConnection session;
        private final String path;
        private final ConversationId cid;
        private final List<String> properties;

        Registration(ServerConnection session, String path, ConversationId cid, List<String> properties) {
            this.session = session;
            this.path = path;
            this.cid = cid;
            this.properties = properties == null ? Collections.emptyList() : properties;
        }
    }

    /**
     * A named session lock.
     */
    private static final class Lock {
        private ServerConnection owner;
        private long sequence;
        private final Deque<Waiter> waiting = new ArrayDeque<>();
    }

    /**
     * A session waiting for a lock.
     */
    private static final class Waiter {
        private final ServerConnection session;
        private final long requestId;
        private final Session.SessionLockScope scope;
        private final Reply<SessionLockAcquisition> reply;

        Waiter(ServerConnection session, long requestId, Session.SessionLockScope scope,
                Reply<SessionLockAcquisition> reply) {
            this.session = session;
            this.requestId = requestId;
            this.scope = scope;
            this.reply = reply;
        }
    }
}
