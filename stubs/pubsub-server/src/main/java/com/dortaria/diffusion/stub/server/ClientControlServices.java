/*
 * Stand-in for the publish/subscribe server: the client control services (session properties
 * listeners and session event streams, closing clients, queue conflation, role changes, setting
 * properties by filter). It is not the real server; it keeps plain per-session state and answers
 * from it.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.CHANGE_AUTHORISATION_ROLES;
import static com.dortaria.diffusion.command.services.definition.CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER;
import static com.dortaria.diffusion.command.services.definition.CommonServices.CLOSE_CLIENT;
import static com.dortaria.diffusion.command.services.definition.CommonServices.CLOSE_CLIENT_FILTER;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SESSION_EVENT_DEREGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SESSION_EVENT_REGISTRATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SESSION_PROPERTIES_EVENT_2;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SESSION_PROPERTIES_REGISTRATION_2;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SET_CLIENT_CONFLATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SET_CLIENT_CONFLATION_FILTER;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SET_SESSION_PROPERTIES_FILTER;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesStream.EventType;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's client control: keeps the session properties listeners, session event
 * streams, conflation flags and the sessions closed by a controller, and tells listeners of
 * sessions opening, closing and changing properties.
 */
@ThreadSafe
final class ClientControlServices {

    private final Services services;
    private final ServerState state;

    @GuardedBy("this")
    private final List<Listener> listeners = new ArrayList<>();
    @GuardedBy("this")
    private final Map<ServerConnection, Boolean> conflation = new HashMap<>();
    @GuardedBy("this")
    private final Set<ServerConnection> closedByController = new LinkedHashSet<>();

    ClientControlServices(Services services, ServerState state) {
        this.services = services;
        this.state = state;

        services.on(CLOSE_CLIENT, (session, request, reply) -> {
            closeClient(state.requireSession(request.getSessionId()));
            reply.respond(null);
        });
        services.on(CLOSE_CLIENT_FILTER, (session, filter, reply) ->
            reply.respond(forEach(filter, this::closeClient)));
        services.on(SET_CLIENT_CONFLATION, (session, request, reply) -> {
            setConflated(state.requireSession(request.getSessionId()), request.isConflate());
            reply.respond(null);
        });
        services.on(SET_CLIENT_CONFLATION_FILTER, (session, request, reply) ->
            reply.respond(forEach(request.getFilter(), s -> setConflated(s, request.isConflate()))));
        services.on(CHANGE_AUTHORISATION_ROLES, (session, request, reply) -> {
            changeRoles(state.requireSession(request.getSessionId()), request.getRolesToRemove(), request.getRolesToAdd());
            reply.respond(null);
        });
        services.on(CHANGE_AUTHORISATION_ROLES_FILTER, (session, request, reply) ->
            reply.respond(forEach(request.getFilter(),
                s -> changeRoles(s, request.getRolesToRemove(), request.getRolesToAdd()))));
        services.on(SET_SESSION_PROPERTIES_FILTER, (session, request, reply) ->
            reply.respond(forEach(request.getFilter(),
                s -> setProperties(s, request.getOverwriteProperties(), request.getRemoveProperties()))));

        services.on(SESSION_PROPERTIES_REGISTRATION_2, (session, request, reply) -> {
            if (!request.isRegistration()) {
                removeListener(session, request.getConversationId());
                reply.respond(null);
                return;
            }
            final Listener listener = new Listener(session, request.getConversationId(), null, request.getProperties());
            synchronized (this) {
                listeners.add(listener);
            }
            reply.respond(null);
            for (ServerConnection existing : state.getSessions()) {
                sendOpen(listener, existing);
            }
        });
        services.on(SESSION_EVENT_REGISTRATION, (session, request, reply) -> {
            final SessionFilter filter;
            try {
                filter = request.getSessionFilter() == null ? null : SessionFilter.parse(request.getSessionFilter());
            }
            catch (SessionFilter.InvalidFilter e) {
                reply.respond(new ErrorReportList(Collections.singletonList(report(e))));
                return;
            }
            final Listener listener =
                new Listener(session, request.getConversationID(), filter, request.getRequestedProperties());
            synchronized (this) {
                listeners.add(listener);
            }
            reply.respond(ErrorReportList.SUCCESS);
            for (ServerConnection existing : state.getSessions()) {
                sendOpen(listener, existing);
            }
        });
        services.on(SESSION_EVENT_DEREGISTRATION, (session, cid, reply) -> {
            removeListener(session, cid);
            reply.respond(null);
        });
    }

    /**
     * @return whether the session's queue is conflated (false unless a controller set it)
     */
    synchronized boolean isConflated(ServerConnection session) {
        return conflation.getOrDefault(session, false);
    }

    /**
     * Tells the listeners of a session that has opened.
     */
    void sessionOpened(ServerConnection session) {
        for (Listener listener : listeners()) {
            sendOpen(listener, session);
        }
    }

    /**
     * Tells the listeners of a session that has closed, and drops what it held.
     */
    void sessionClosed(ServerConnection session) {
        final boolean byController;
        synchronized (this) {
            byController = closedByController.remove(session);
            conflation.remove(session);
            listeners.removeIf(l -> l.session == session);
        }
        // Every close not asked for by a controller is reported here as CLOSED_BY_CLIENT. The
        // server also gives other reasons, such as a lost connection.
        final CloseReason reason = byController ? CloseReason.CLOSED_BY_CONTROLLER : CloseReason.CLOSED_BY_CLIENT;
        for (Listener listener : listeners()) {
            if (listener.selects(session)) {
                send(listener, SessionPropertiesEvent.createCloseEvent(session.getSessionId(), reason,
                    select(session.getProperties(), listener.properties)));
            }
        }
    }

    /**
     * Tells the listeners of a session whose properties changed.
     *
     * @param session the session
     * @param previous the changed properties' previous values, empty for a property that was absent
     */
    void propertiesChanged(ServerConnection session, Map<String, String> previous) {
        if (previous.isEmpty()) {
            return;
        }
        for (Listener listener : listeners()) {
            if (!listener.selects(session)) {
                continue;
            }
            final Map<String, String> old = select(previous, listener.properties);
            if (!old.isEmpty()) {
                send(listener, SessionPropertiesEvent.createUpdateEvent(session.getSessionId(), EventType.UPDATED,
                    old, select(session.getProperties(), listener.properties)));
            }
        }
    }

    /**
     * Sets and removes a session's properties, and tells its listeners.
     *
     * @return the changed properties' previous values, empty for a property that was absent
     */
    Map<String, String> setProperties(ServerConnection session, Map<String, String> overwrite,
            Collection<String> remove) {
        final Map<String, String> previous = new HashMap<>();
        overwrite.forEach((key, value) -> {
            final String old = session.getProperties().put(key, value);
            previous.put(key, old == null ? "" : old);
        });
        for (String key : remove) {
            final String old = session.getProperties().remove(key);
            if (old != null) {
                previous.put(key, old);
            }
        }
        propertiesChanged(session, previous);
        return previous;
    }

    private synchronized List<Listener> listeners() {
        return new ArrayList<>(listeners);
    }

    private synchronized void removeListener(ServerConnection session, ConversationId cid) {
        listeners.removeIf(l -> l.session == session && l.cid.equals(cid));
    }

    /**
     * Sends a listener the open event of a session, if it selects the session.
     */
    private void sendOpen(Listener listener, ServerConnection session) {
        if (listener.selects(session)) {
            send(listener, SessionPropertiesEvent.createOpenEvent(session.getSessionId(),
                select(session.getProperties(), listener.properties)));
        }
    }

    private void send(Listener listener, SessionPropertiesEvent event) {
        services.notify(listener.session, SESSION_PROPERTIES_EVENT_2,
            new SessionPropertiesEventBatch(event).withNewContext(listener.cid));
    }

    /**
     * Applies an action to every session the filter selects.
     *
     * @return the count, or the filter's parse error
     */
    CountOrParserErrors forEach(String filterText, Consumer<ServerConnection> action) {
        final SessionFilter filter;
        try {
            filter = SessionFilter.parse(filterText);
        }
        catch (SessionFilter.InvalidFilter e) {
            return new CountOrParserErrors(Collections.singletonList(report(e)));
        }
        int count = 0;
        for (ServerConnection session : new ArrayList<>(state.getSessions())) {
            if (filter.matches(session.getProperties())) {
                action.accept(session);
                count++;
            }
        }
        return new CountOrParserErrors(count);
    }

    static ErrorReport report(SessionFilter.InvalidFilter e) {
        return new ErrorReport(e.getMessage(), 1, e.getColumn());
    }

    private void closeClient(ServerConnection session) {
        synchronized (this) {
            closedByController.add(session);
        }
        System.out.println("close client " + session.getSessionId() + " by controller");
        session.closeByServer();
    }

    private synchronized void setConflated(ServerConnection session, boolean conflate) {
        conflation.put(session, conflate);
    }

    private void changeRoles(ServerConnection session, Set<String> remove, Set<String> add) {
        final Map<String, String> previous;
        synchronized (session) {
            final String old = session.getProperties().getOrDefault(Session.ROLES, "");
            final Set<String> roles = new LinkedHashSet<>(PropertyUtils.stringToSet(old));
            roles.removeAll(remove);
            roles.addAll(add);
            session.getProperties().put(Session.ROLES, PropertyUtils.setToString(roles));
            previous = Collections.singletonMap(Session.ROLES, old);
        }
        propertiesChanged(session, previous);
    }

    /**
     * @return the properties named by the required set, which may hold the all-fixed and
     *         all-user wildcards
     */
    static Map<String, String> select(Map<String, String> properties, Collection<String> required) {
        final Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            final boolean fixed = PropertyUtils.isFixedSessionProperty(entry.getKey());
            if (required.contains(entry.getKey()) ||
                fixed && required.contains(Session.ALL_FIXED_PROPERTIES) ||
                !fixed && required.contains(Session.ALL_USER_PROPERTIES)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * A session properties listener or session event stream: the session and conversation that
     * receive its events, its filter (null for all sessions) and the properties it wants.
     */
    private static final class Listener {
        private final ServerConnection session;
        private final ConversationId cid;
        private final SessionFilter filter;
        private final Set<String> properties;

        Listener(ServerConnection session, ConversationId cid, SessionFilter filter, Set<String> properties) {
            this.session = session;
            this.cid = cid;
            this.filter = filter;
            this.properties = properties == null ? Collections.emptySet() : properties;
        }

        boolean selects(ServerConnection other) {
            return filter == null || filter.matches(other.getProperties());
        }
    }
}
