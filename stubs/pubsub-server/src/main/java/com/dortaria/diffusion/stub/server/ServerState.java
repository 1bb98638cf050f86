/*
 * Stand-in for the publish/subscribe server: the plain in-memory state it keeps. It is not the
 * real server.
 */
package com.dortaria.diffusion.stub.server;

import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics.UnsubscribeReason;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParserImpl;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's in-memory state: users, open sessions, the topic tree and each session's
 * subscriptions. Topic changes are pushed to subscribed sessions through {@link Services}. All
 * state changes hold this object's lock.
 */
@ThreadSafe
public final class ServerState {

    private final Map<String, String> users;
    private final long pingPeriod;
    private final long serverInstance = System.nanoTime();
    private final AtomicLong nextSession = new AtomicLong(1);
    private final Set<ServerConnection> sessions = ConcurrentHashMap.newKeySet();
    private final DataTypes dataTypes = new DataTypesImpl();
    private final TopicTypeToDataType topicDataTypes = new TopicTypeToDataType(dataTypes);
    private final TopicSelectorParserImpl selectorParser = new TopicSelectorParserImpl(new WeakValueCache<>(60_000L));
    private final Services services;
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "pubsub-server-pinger");
        thread.setDaemon(true);
        return thread;
    });

    @GuardedBy("this")
    private final TreeMap<String, Topic> topics = new TreeMap<>();
    @GuardedBy("this")
    private final Map<ServerConnection, Subscriptions> subscriptions = new HashMap<>();
    @GuardedBy("this")
    private int nextTopicId = 1;

    ServerState(Map<String, String> users, long pingPeriod) {
        this.users = new LinkedHashMap<>(users);
        this.pingPeriod = pingPeriod;
        services = new Services(this, dataTypes);
        pinger.scheduleAtFixedRate(
            () -> sessions.forEach(services::ping),
            pingPeriod,
            pingPeriod,
            TimeUnit.MILLISECONDS);
    }

    /**
     * @return the service handlers
     */
    public Services getServices() {
        return services;
    }

    /**
     * @return the data type of the values of a type of topic
     */
    DataType<?> dataTypeOf(TopicType type) {
        return topicDataTypes.get(type);
    }

    /**
     * @return the system ping period announced to clients and kept, in milliseconds
     */
    long getPingPeriod() {
        return pingPeriod;
    }

    /**
     * @return the open sessions
     */
    public Collection<ServerConnection> getSessions() {
        return sessions;
    }

    /**
     * @return the principals and passwords given at start, which seed the system authentication store
     */
    Map<String, String> users() {
        return users;
    }

    /**
     * Authenticates a session that is opening: registered authenticators are consulted first,
     * then the system authentication store (see {@link AuthenticationServices}).
     *
     * @return the properties the authenticator granted, or null if the session is refused
     */
    Map<String, String> authenticate(String principal, Credentials credentials, Map<String, String> proposed) {
        return services.authentication.authenticate(principal, credentials, proposed);
    }

    /**
     * @return a new session id
     */
    InternalSessionId newSessionId() {
        return new SessionIdImpl(serverInstance, nextSession.getAndIncrement());
    }

    /**
     * The properties a new session starts with: the fixed ones and the proposed ones that a client
     * may set (those not starting with {@code $}, plus the gateway properties).
     */
    Map<String, String> initialProperties(ServerConnection session, Map<String, String> proposed) {
        final Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : proposed.entrySet()) {
            final String key = entry.getKey();
            if (!PropertyUtils.isFixedSessionProperty(key) || key.equals(Session.GATEWAY_TYPE) ||
                key.equals(Session.GATEWAY_ID)) {
                result.put(key, entry.getValue());
            }
        }
        result.put(Session.PRINCIPAL, session.getPrincipal());
        result.put(Session.CLIENT_TYPE, session.getClientType().name());
        result.put(Session.TRANSPORT, "WEBSOCKET");
        result.put(Session.ROLES, services.security.rolesText(session.getPrincipal()));
        return result;
    }

    void sessionOpened(ServerConnection session) {
        session.getProperties().put(Session.SESSION_ID, session.getSessionId().toString());
        sessions.add(session);
        synchronized (this) {
            subscriptions.put(session, new Subscriptions());
        }
        services.clientControl.sessionOpened(session);
        System.out.println("session opened " + session.getSessionId() + " principal '" + session.getPrincipal() + "'");
    }

    void sessionClosed(ServerConnection session) {
        sessions.remove(session);
        synchronized (this) {
            subscriptions.remove(session);
        }
        services.sessionClosed(session);
        services.clientControl.sessionClosed(session);
        services.authentication.sessionClosed(session);
        services.topicNotifications.sessionClosed(session);
        System.out.println("session closed " + session.getSessionId());
    }

    void closeAll() {
        pinger.shutdownNow();
        for (ServerConnection session : new ArrayList<>(sessions)) {
            session.close();
        }
    }

    /**
     * Finds an open session by id.
     */
    ServerConnection findSession(String sessionId) {
        for (ServerConnection session : sessions) {
            if (session.getSessionId().toString().equals(sessionId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Finds an open session by id.
     *
     * @throws ErrorReasonException with reason {@link ErrorReason#NO_SUCH_SESSION} if there is none
     */
    ServerConnection requireSession(SessionId sessionId) throws ErrorReasonException {
        final ServerConnection session = findSession(sessionId.toString());
        if (session == null) {
            throw Services.error(ErrorReason.NO_SUCH_SESSION, "No session " + sessionId);
        }
        return session;
    }

    /**
     * @param expression a topic selector expression
     * @return the selector
     */
    TopicSelector parseSelector(String expression) {
        return selectorParser.parse(expression);
    }

    /**
     * @return the topic at the path, or null
     */
    synchronized Topic getTopic(String path) {
        return topics.get(path);
    }

    /**
     * @return the topic at the path
     * @throws ErrorReasonException with reason {@link ErrorReasonException#NO_SUCH_TOPIC} if there is none
     */
    Topic existingTopic(String path) throws ErrorReasonException {
        final Topic topic = getTopic(path);
        if (topic == null) {
            throw Services.error(ErrorReasonException.NO_SUCH_TOPIC, "No topic at '" + path + "'");
        }
        return topic;
    }

    /**
     * @return the topic with the id, or null
     */
    synchronized Topic getTopic(int id) {
        for (Topic topic : topics.values()) {
            if (topic.getId() == id) {
                return topic;
            }
        }
        return null;
    }

    /**
     * @return the topics the selector selects, in path order
     */
    synchronized List<Topic> select(TopicSelector selector) {
        final List<Topic> result = new ArrayList<>();
        for (Topic topic : topics.values()) {
            if (selector.selects(topic.getPath())) {
                result.add(topic);
            }
        }
        return result;
    }

    /**
     * Adds a topic, and subscribes the sessions whose selectors select it.
     *
     * @return the new topic, or null if one exists at the path
     */
    synchronized Topic addTopic(String path, TopicSpecification specification, IBytes value) {
        if (topics.containsKey(path)) {
            return null;
        }
        final Topic topic = new Topic(nextTopicId++, path, specification, value);
        topics.put(path, topic);
        services.topicNotifications.topicAdded(topic);
        System.out.println("add topic " + path + " " + specification.getType() +
            (value == null ? "" : " " + valueText(topic, value)));
        for (Map.Entry<ServerConnection, Subscriptions> entry : subscriptions.entrySet()) {
            final Subscriptions subs = entry.getValue();
            for (TopicSelector selector : subs.selectors.values()) {
                if (selector.selects(path)) {
                    subscribe(entry.getKey(), subs, topic);
                    break;
                }
            }
        }
        return topic;
    }

    /**
     * Sets a topic's value and sends it to its subscribers.
     */
    synchronized void setValue(Topic topic, IBytes value) {
        topic.setValue(value);
        System.out.println("set " + topic.getPath() + " " + valueText(topic, value));
        for (Map.Entry<ServerConnection, Subscriptions> entry : subscriptions.entrySet()) {
            if (entry.getValue().topics.containsKey(topic.getId())) {
                services.sendValue(entry.getKey(), topic, value);
            }
        }
    }

    /**
     * Removes the topics a selector selects and tells their subscribers.
     *
     * @return the number removed
     */
    synchronized int removeTopics(TopicSelector selector) {
        final List<Topic> removed = select(selector);
        for (Topic topic : removed) {
            topics.remove(topic.getPath());
            services.topicNotifications.topicRemoved(topic);
            System.out.println("remove topic " + topic.getPath());
            for (Map.Entry<ServerConnection, Subscriptions> entry : subscriptions.entrySet()) {
                if (entry.getValue().topics.remove(topic.getId()) != null) {
                    services.sendUnsubscription(entry.getKey(), topic, UnsubscribeReason.REMOVAL);
                }
            }
        }
        services.topicsRemoved(removed);
        return removed.size();
    }

    /**
     * Adds a selector to a session's subscriptions and subscribes it to the topics it selects.
     *
     * @return the paths selected, for missing-topic notification when empty
     */
    synchronized List<Topic> subscribe(ServerConnection session, String expression) {
        final Subscriptions subs = subscriptions.get(session);
        if (subs == null) {
            return new ArrayList<>();
        }
        final TopicSelector selector = parseSelector(expression);
        subs.selectors.put(expression, selector);
        final List<Topic> selected = select(selector);
        for (Topic topic : selected) {
            if (!subs.topics.containsKey(topic.getId())) {
                subscribe(session, subs, topic);
            }
        }
        return selected;
    }

    @GuardedBy("this")
    private void subscribe(ServerConnection session, Subscriptions subs, Topic topic) {
        subs.topics.put(topic.getId(), topic);
        services.sendSubscription(session, topic);
        if (topic.getValue() != null) {
            services.sendValue(session, topic, topic.getValue());
        }
    }

    /**
     * Removes a selector from a session's subscriptions and unsubscribes it from the topics the
     * selector selects.
     *
     * @param reason the reason the session is told
     */
    synchronized void unsubscribe(ServerConnection session, String expression, UnsubscribeReason reason) {
        final Subscriptions subs = subscriptions.get(session);
        if (subs == null) {
            return;
        }
        final TopicSelector selector = parseSelector(expression);
        subs.selectors.remove(expression);
        final List<Topic> dropped = new ArrayList<>();
        for (Topic topic : subs.topics.values()) {
            if (selector.selects(topic.getPath())) {
                dropped.add(topic);
            }
        }
        for (Topic topic : dropped) {
            subs.topics.remove(topic.getId());
            services.sendUnsubscription(session, topic, reason);
        }
    }

    /**
     * @return the value as text for the log lines: the data type's reading of the bytes
     */
    String valueText(Topic topic, IBytes value) {
        if (value == null) {
            return "<no value>";
        }
        try {
            final DataType<?> dataType = topicDataTypes.get(topic.getSpecification().getType());
            final Object v = dataType.readValue(value);
            return v instanceof JSON ? ((JSON) v).toJsonString() : String.valueOf(v);
        }
        catch (RuntimeException e) {
            return "<" + value.length() + " bytes>";
        }
    }

    /**
     * @return the data type of a topic's values; for a time series topic, of its events' values
     */
    DataType<?> dataTypeOf(Topic topic) {
        final TopicSpecification specification = topic.getSpecification();
        return specification.getType() == TopicType.TIME_SERIES ?
            dataTypes.getByName(specification.getProperties().get(TopicSpecification.TIME_SERIES_EVENT_VALUE_TYPE)) :
            topicDataTypes.get(specification.getType());
    }

    /**
     * One session's subscriptions: its selectors and the topics it is subscribed to.
     */
    private static final class Subscriptions {
        private final Map<String, TopicSelector> selectors = new LinkedHashMap<>();
        private final Map<Integer, Topic> topics = new LinkedHashMap<>();
    }

    /**
     * @return all topics, in path order
     */
    synchronized List<Topic> topics() {
        return new ArrayList<>(topics.values());
    }
}
