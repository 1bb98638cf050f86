/*
 * Stand-in for the publish/subscribe server: the topic notification services (listeners select
 * topics and are told of topics added, removed, selected and deselected). It is not the real
 * server.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.TOPIC_DESCENDANT_EVENTS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.TOPIC_NOTIFICATION_DEREGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.TOPIC_NOTIFICATION_DESELECTION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.TOPIC_NOTIFICATION_EVENTS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.TOPIC_NOTIFICATION_SELECTION;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.TopicNotificationListener.NotificationType;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's topic notification services. A listener is known by its session and
 * conversation id from its first selection on. A topic its selectors select is notified with its
 * specification; a topic they do not select whose parent path they select is notified as a
 * descendant. Selection changes are made under the server state's lock, so that they are ordered
 * with the topic changes that {@link ServerState} reports through {@link #topicAdded} and
 * {@link #topicRemoved}.
 */
@ThreadSafe
final class TopicNotificationServices {

    private final Services services;
    private final ServerState state;

    @GuardedBy("this")
    private final List<Listener> listeners = new ArrayList<>();

    TopicNotificationServices(Services services, ServerState state) {
        this.services = services;
        this.state = state;

        services.on(TOPIC_NOTIFICATION_SELECTION, (session, selection, reply) -> {
            final TopicSelector selector = state.parseSelector(selection.getSelector());
            synchronized (state) {
                synchronized (this) {
                    final Listener listener = listener(session, selection.getCid(), true);
                    if (!listener.selectors.containsKey(selection.getSelector())) {
                        final Listener before = listener.copy();
                        listener.selectors.put(selection.getSelector(), selector);
                        notifyChanges(before, listener, NotificationType.SELECTED);
                    }
                }
            }
            reply.respond(null);
        });
        services.on(TOPIC_NOTIFICATION_DESELECTION, (session, selection, reply) -> {
            synchronized (state) {
                synchronized (this) {
                    final Listener listener = listener(session, selection.getCid(), false);
                    if (listener != null && listener.selectors.containsKey(selection.getSelector())) {
                        final Listener before = listener.copy();
                        listener.selectors.remove(selection.getSelector());
                        notifyChanges(listener, before, NotificationType.DESELECTED);
                    }
                }
            }
            reply.respond(null);
        });
        services.on(TOPIC_NOTIFICATION_DEREGISTRATION, (session, cid, reply) -> {
            synchronized (this) {
                listeners.removeIf(l -> l.session == session && l.cid.equals(cid));
            }
            reply.respond(null);
        });
    }

    /**
     * Tells the listeners that select a topic, or its parent path, that it was added.
     */
    synchronized void topicAdded(Topic topic) {
        notifyTopic(topic, NotificationType.ADDED);
    }

    /**
     * Tells the listeners that select a topic, or its parent path, that it was removed.
     */
    synchronized void topicRemoved(Topic topic) {
        notifyTopic(topic, NotificationType.REMOVED);
    }

    @GuardedBy("this")
    private void notifyTopic(Topic topic, NotificationType type) {
        for (Listener listener : listeners) {
            notify(listener, topic, type, listener.kind(topic.getPath()));
        }
    }

    /**
     * Drops the listeners of a closed session.
     */
    synchronized void sessionClosed(ServerConnection session) {
        listeners.removeIf(l -> l.session == session);
    }

    /**
     * Notifies the topics that {@code wider} selects, directly or as descendants, and
     * {@code narrower} does not select in the same way.
     */
    @GuardedBy("this")
    private void notifyChanges(Listener narrower, Listener wider, NotificationType type) {
        for (Topic topic : state.topics()) {
            final int kind = wider.kind(topic.getPath());
            if (kind != Listener.NONE && kind != narrower.kind(topic.getPath())) {
                notify(wider, topic, type, kind);
            }
        }
    }

    /**
     * Sends the notification of a topic that the listener selects, directly or as a descendant.
     *
     * @param kind how the listener selects the topic: {@link Listener#kind}
     */
    private void notify(Listener listener, Topic topic, NotificationType type, int kind) {
        if (kind == Listener.DIRECT) {
            services.notify(listener.session, TOPIC_NOTIFICATION_EVENTS,
                new TopicNotificationEvent(listener.cid, topic.getPath(), type, topic.getSpecification()));
        }
        else if (kind == Listener.DESCENDANT) {
            services.notify(listener.session, TOPIC_DESCENDANT_EVENTS,
                new TopicDescendantEvent(listener.cid, topic.getPath(), type));
        }
    }

    @GuardedBy("this")
    private Listener listener(ServerConnection session, ConversationId cid, boolean create) {
        for (Listener listener : listeners) {
            if (listener.session == session && listener.cid.equals(cid)) {
                return listener;
            }
        }
        if (!create) {
            return null;
        }
        final Listener listener = new Listener(session, cid);
        listeners.add(listener);
        return listener;
    }

    /**
     * One listener: its session, conversation and selectors.
     */
    private static final class Listener {
        static final int NONE = 0;
        static final int DESCENDANT = 1;
        static final int DIRECT = 2;

        private final ServerConnection session;
        private final ConversationId cid;
        private final Map<String, TopicSelector> selectors = new LinkedHashMap<>();

        Listener(ServerConnection session, ConversationId cid) {
            this.session = session;
            this.cid = cid;
        }

        Listener copy() {
            final Listener result = new Listener(session, cid);
            result.selectors.putAll(selectors);
            return result;
        }

        /**
         * @return {@link #DIRECT} if a selector selects the path, else {@link #DESCENDANT} if one
         *         selects its parent path, else {@link #NONE}
         */
        int kind(String path) {
            if (selects(path)) {
                return DIRECT;
            }
            final int slash = path.lastIndexOf('/');
            return slash > 0 && selects(path.substring(0, slash)) ? DESCENDANT : NONE;
        }

        private boolean selects(String path) {
            for (TopicSelector selector : selectors.values()) {
                if (selector.selects(path)) {
                    return true;
                }
            }
            return false;
        }
    }
}
