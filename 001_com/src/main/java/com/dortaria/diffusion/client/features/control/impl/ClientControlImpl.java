/*
 * Carries out control operations on other sessions by turning each call into a command sent
 * through a service reference that the constructor obtains once from the session's service
 * locator. Most operations come in two forms: one aimed at a single session id, and one aimed at a
 * filter string, whose reply is a CountOrParserErrors unwrapped into a count. The deprecated
 * plain-callback methods forward to their context-callback forms, passing the plain callback as
 * the context and a shared stateless adapter as the callback. Listener and queue handler
 * registration is handed to the two registration objects supplied to the constructor.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.QueueEventHandlerRegistration;
import com.dortaria.diffusion.client.internal.services.SessionEventRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of client Control feature.
 */
@Immutable
public class ClientControlImpl
    extends AbstractFeature
    implements InternalClientControl {

    /**
     * One shared instance serves every deprecated close or conflation call: the plain
     * ClientCallback travels as the context, and this adapter forwards onDiscard and onComplete to
     * it, so the adapter itself keeps no state.
     */
    private static final ClientControl.ClientContextCallback<ClientControl.ClientCallback>
        CLIENT_CONTEXT_CALLBACK_ADAPTER = new ClientContextCallbackAdapter();

    /**
     * Same scheme as the adapter above, for the deprecated session properties callback, which is
     * passed as the context.
     */
    private static final ClientControl.SessionPropertiesContextCallback<ClientControl.SessionPropertiesCallback>
        SESSION_PROPERTIES_CONTEXT_CALLBACK_ADAPTER = new SessionPropertiesContextCallbackAdapter();

    /**
     * Both setQueueEventHandler overloads register through this object.
     */
    private final QueueEventHandlerRegistration queueEventHandlerRegistration;
    /**
     * Handles both session event streams and session properties streams.
     */
    private final SessionEventRegistration sessionEventRegistration;
    /**
     * Single-session conflation command, whose reply carries no value.
     */
    private final ServiceReference<SetClientQueueConflationRequest, Void>
        conflateService;
    /**
     * Filter form of conflation; the reply holds either a match count or filter parser errors.
     */
    private final ServiceReference<SetClientQueueConflationFilterRequest, CountOrParserErrors>
        conflateFilterService;
    private final ServiceReference<CloseClientRequest, Void>
        closeService;
    /**
     * Filter form of the role change; its count is returned as the future's Integer.
     */
    private final ServiceReference<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors>
        changeRolesFilterService;
    private final ServiceReference<ChangeAuthorisationRolesRequest, Void>
        changeRolesService;
    private final ServiceReference<SetSessionPropertiesRequest, SetSessionPropertiesResult>
        setSessionPropertiesService;
    private final ServiceReference<SetSessionPropertiesFilterRequest, CountOrParserErrors>
        setSessionFilterService;
    private final ServiceReference<GetSessionPropertiesRequest, GetSessionPropertiesResult>
        getSessionPropertiesService;
    /**
     * The filter close command takes the bare filter string as its whole request.
     */
    private final ServiceReference<String, CountOrParserErrors>
        closeFilterService;

    /**
     * Pairs the session fetch service with the maximum message size; every request made by
     * sessionFetchRequest shares this one context.
     */
    private final SessionFetchContext sessionFetchContext;

    /**
     * Constructor.
     *
     * @param session the session
     * @param internalSession the internal session
     * @param queueEventHandlerRegistration the queue event registration
     * @param sessionEventRegistration the session event registration
     */
    public ClientControlImpl(
        Session session,
        InternalSession internalSession,
        QueueEventHandlerRegistration queueEventHandlerRegistration,
        SessionEventRegistration sessionEventRegistration) {
        super(session, internalSession);
        this.queueEventHandlerRegistration = queueEventHandlerRegistration;
        this.sessionEventRegistration = sessionEventRegistration;

        // Every service reference is looked up once here and reused for all later calls.
        final ServiceLocator serviceLocator =
            internalSession.getServiceLocator();
        closeService = serviceLocator.obtainService(CommonServices.CLOSE_CLIENT);
        conflateService = serviceLocator.obtainService(CommonServices.SET_CLIENT_CONFLATION);
        changeRolesFilterService = serviceLocator.obtainService(CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER);
        changeRolesService = serviceLocator.obtainService(CommonServices.CHANGE_AUTHORISATION_ROLES);
        setSessionPropertiesService = serviceLocator.obtainService(CommonServices.SET_SESSION_PROPERTIES);
        setSessionFilterService = serviceLocator.obtainService(CommonServices.SET_SESSION_PROPERTIES_FILTER);
        getSessionPropertiesService = serviceLocator.obtainService(CommonServices.GET_SESSION_PROPERTIES);
        closeFilterService = serviceLocator.obtainService(CommonServices.CLOSE_CLIENT_FILTER);
        conflateFilterService = serviceLocator.obtainService(CommonServices.SET_CLIENT_CONFLATION_FILTER);
        // The maximum message size is read once at construction, so the fetch context keeps the
        // value seen at that time.
        sessionFetchContext = new SessionFetchContext(
            serviceLocator.obtainService(CommonServices.SESSION_FETCH),
            session.getAttributes().getMaximumMessageSize());
    }

    /**
     * A null listener or null parameters throws at once, before anything is registered; the
     * identity map only widens the future's result type to Registration.
     */
    @Override
    public CompletableFuture<Registration> addSessionEventListener(
        ClientControl.SessionEventStream listener,
        ClientControl.SessionEventParameters parameters) {

        return sessionEventRegistration.registerSessionEventStream(
            Objects.requireNonNull(listener, "listener is null"),
            Objects.requireNonNull(parameters, "parameters is null")
        ).thenApply(Functions.identity());
    }

    /**
     * The required property names become an ImmutableSet, so a name repeated in the varargs counts
     * once.
     */
    @Override
    public CompletableFuture<Registration> setSessionPropertiesListener(
        ClientControl.SessionPropertiesStream listener,
        String... requiredProperties) {

        return sessionEventRegistration.registerSessionPropertiesStream(
            Objects.requireNonNull(listener, "listener is null"),
            ImmutableSet.of(requiredProperties)
        ).thenApply(Functions.identity());
    }

    /**
     * The reply is mapped through getPropertiesChecked, whereas the callback form below tests for
     * NO_SUCH_SESSION itself and routes it to onUnknownSession.
     */
    @Override
    public CompletableFuture<Map<String, String>> getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties) {
        return getSessionPropertiesService.sendCommand(
            new GetSessionPropertiesRequest(
                toInternalSessionId(sessionId),
                ImmutableSet.from(Objects.requireNonNull(requiredProperties, "requiredProperties is null"))
            )
        ).thenApply(GetSessionPropertiesResult::getPropertiesChecked);
    }

    /**
     * The callback is null-checked here, then passed as the context to the context-callback form
     * with the shared adapter.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties,
        ClientControl.SessionPropertiesCallback callback) throws SessionClosedException {
        getSessionProperties(sessionId, requiredProperties, Objects.requireNonNull(callback, "callback is null"),
            SESSION_PROPERTIES_CONTEXT_CALLBACK_ADAPTER
        );
    }

    /**
     * requiredProperties and callback are checked before anything is sent, and toInternalSessionId
     * checks sessionId while the request is built, so a null argument throws to the caller and
     * never reaches the callback.
     */
    @Override
    public <C> void getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties,
        C context,
        ClientControl.SessionPropertiesContextCallback<C> callback) throws SessionClosedException {

        Objects.requireNonNull(requiredProperties, "requiredProperties is null");
        Objects.requireNonNull(callback, "callback is null");

        getSessionPropertiesService.sendCommand(
            new GetSessionPropertiesRequest(
                toInternalSessionId(sessionId),
                ImmutableSet.<String>from(requiredProperties)
            ),
            new ReferenceCallback<GetSessionPropertiesResult>() {

                @Override
                public void onResponse(GetSessionPropertiesResult result) {
                    // The reply is compared by reference, so only that exact constant is reported
                    // as an unknown session; any other result goes to onReply with its properties.
                    if (result == GetSessionPropertiesResult.NO_SUCH_SESSION) {
                        callback.onUnknownSession(
                            context,
                            sessionId
                        );
                    } else {
                        callback.onReply(
                            context,
                            sessionId,
                            result.getProperties()
                        );
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    // A failure reaches the callback as an ErrorReason built from the local
                    // exception, not as the Throwable itself.
                    callback.onError(
                        context,
                        ErrorReasonException.localExceptionToErrorReason(reason)
                    );
                }

            }
        );
    }

    /**
     * A null value in properties asks for that property to be removed. For example {a="1", b=null}
     * sends a = "1" to overwrite and b to remove. The future completes with every property of the
     * session, read from the reply by getAllProperties.
     */
    @Override
    public CompletableFuture<Map<String, String>> setSessionProperties(
        SessionId sessionId,
        Map<String, String> properties) {

        Objects.requireNonNull(properties, "properties is null");
        final Map<String, String> overwriteProperties = new HashMap<>();
        final List<String> removeProperties = new ArrayList<>();
        extractOverwriteAndRemoveProperties(properties, overwriteProperties, removeProperties);

        // sessionId is null-checked only here, after properties has already been split.
        final CompletableFuture<SetSessionPropertiesResult> cf = setSessionPropertiesService.sendCommand(
            new SetSessionPropertiesRequest(
                toInternalSessionId(sessionId),
                overwriteProperties,
                removeProperties
            )
        );
        return cf.thenApply(SetSessionPropertiesResult::getAllProperties);
    }

    /**
     * Splits properties the same way as the single-session form, but applies them to every session
     * matched by filter and reports how many were matched.
     */
    @Override
    public CompletableFuture<ClientControl.SessionFilterOperationResult> setSessionProperties(
        String filter,
        Map<String, String> properties) {

        Objects.requireNonNull(filter, "filter is null");
        Objects.requireNonNull(properties, "properties is null");
        final Map<String, String> overwriteProperties = new HashMap<>();
        final List<String> removeProperties = new ArrayList<>();
        extractOverwriteAndRemoveProperties(properties, overwriteProperties, removeProperties);

        // getCountChecked pulls the count out of the reply, and the lambda that returns that count
        // serves as the SessionFilterOperationResult.
        return setSessionFilterService.sendCommand(
            new SetSessionPropertiesFilterRequest(
                filter,
                overwriteProperties,
                removeProperties
            )
        ).thenApply(CountOrParserErrors::getCountChecked)
            .thenApply(count -> () -> count);
    }

    /**
     * Splits the properties into those to set and those to remove, a null
     * value marking a property for removal.
     */
    private static void extractOverwriteAndRemoveProperties(
        Map<String, String> properties,
        Map<String, String> overwriteProperties,
        List<String> removeProperties) {
        // Entries are split in the map's own iteration order, so the remove list follows that
        // order; properties must be a map that can hold null values for anything to be removed.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            final String value = entry.getValue();
            if (value == null) {
                removeProperties.add(entry.getKey());
            } else {
                overwriteProperties.put(entry.getKey(), value);
            }
        }
    }

    /**
     * The registration future's result is widened to Registration by the identity map.
     */
    @Override
    public CompletableFuture<Registration> setQueueEventHandler(ClientControl.QueueEventStream handler) {
        return queueEventHandlerRegistration.registerQueueEventHandler(
            Objects.requireNonNull(handler, "handler is null"))
            .thenApply(Functions.identity());
    }

    /**
     * Older handler type: the same registration is made, but its result is not returned to the
     * caller.
     */
    @Override
    public void setQueueEventHandler(ClientControl.QueueEventHandler handler) throws SessionClosedException {
        queueEventHandlerRegistration.registerQueueEventHandler(
            Objects.requireNonNull(handler, "handler is null"));
    }

    /**
     * Completes when the server has handled the close of that one session; a null id throws before
     * sending.
     */
    @Override
    public CompletableFuture<?> close(
        SessionId clientSessionId) {
        return closeService
            .sendCommand(new CloseClientRequest(toInternalSessionId(clientSessionId)))
            .thenApply(Functions.identity());
    }

    /**
     * The future's result wraps the number of sessions that matched filter.
     */
    @Override
    public CompletableFuture<ClientControl.SessionFilterOperationResult> close(
        String filter) {
        return closeFilterService
            .sendCommand(Objects.requireNonNull(filter, "filter is null"))
            .thenApply(CountOrParserErrors::getCountChecked)
            .thenApply(count -> () -> count);
    }

    /**
     * Deprecated form; the plain callback becomes the context for the shared adapter.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void close(
            SessionId clientSessionId,
            ClientControl.ClientCallback callback)
            throws SessionClosedException {
        close(
            clientSessionId,
            Objects.requireNonNull(callback, "callback is null"),
            CLIENT_CONTEXT_CALLBACK_ADAPTER
        );
    }

    /**
     * On success the callback gets onComplete; on failure the error is first sent to the session's
     * error handler and then the callback gets onDiscard.
     */
    @Override
    public <C> void close(
            SessionId sessionId,
            C context,
            ClientControl.ClientContextCallback<C> callback)
            throws SessionClosedException {
        closeService.sendCommand(
            new CloseClientRequest(toInternalSessionId(sessionId)),
            new CallbackResponseHandler<>(internalSession(), context,
                Objects.requireNonNull(callback, "callback is null")));
    }

    /**
     * Switches conflation for one session's queue; the identity map only widens the result type.
     */
    @Override
    public CompletableFuture<?> setConflated(
        SessionId clientSessionId,
        boolean conflate) {
        return conflateService.sendCommand(
            new SetClientQueueConflationRequest(toInternalSessionId(clientSessionId), conflate))
            .thenApply(Functions.identity());
    }

    /**
     * As close(String): the result wraps the count of sessions that matched filter.
     */
    @Override
    public CompletableFuture<ClientControl.SessionFilterOperationResult> setConflated(
        String filter,
        boolean conflate) {
        return conflateFilterService.sendCommand(
            new SetClientQueueConflationFilterRequest(Objects.requireNonNull(filter, "filter is null"), conflate))
            .thenApply(CountOrParserErrors::getCountChecked)
            .thenApply(count -> () -> count);
    }

    /**
     * Deprecated form; it routes through the shared adapter like the deprecated close.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void setConflated(
            SessionId sessionId,
            boolean conflate,
            ClientControl.ClientCallback callback) {
        setConflated(
            sessionId,
            conflate,
            Objects.requireNonNull(callback, "callback is null"),
            CLIENT_CONTEXT_CALLBACK_ADAPTER);
    }

    /**
     * Replies are handled by CallbackResponseHandler, exactly as for close.
     */
    @Override
    public <C> void setConflated(
            SessionId sessionId,
            boolean conflate,
            C context,
            ClientControl.ClientContextCallback<C> callback) {
        conflateService.sendCommand(
            new SetClientQueueConflationRequest(toInternalSessionId(sessionId), conflate),
            new CallbackResponseHandler<>(internalSession(), context,
                Objects.requireNonNull(callback, "callback is null")));
    }

    /**
     * The cast requires every SessionId given to this class to be an InternalSessionId; any other
     * implementation fails with ClassCastException, and null fails with NullPointerException.
     */
    private static InternalSessionId toInternalSessionId(SessionId sessionId) {
        return (InternalSessionId) Objects.requireNonNull(sessionId, "sessionId is null");
    }

    /**
     * Unwraps the context back into the deprecated SessionPropertiesCallback and drops the context
     * argument from each call.
     */
    private static class SessionPropertiesContextCallbackAdapter
        implements ClientControl.SessionPropertiesContextCallback<ClientControl.SessionPropertiesCallback> {
        @Override
        public void onError(ClientControl.SessionPropertiesCallback callback, ErrorReason errorReason) {
            callback.onError(errorReason);
        }

        @Override
        public void onReply(ClientControl.SessionPropertiesCallback callback, SessionId sessionId,
            Map<String, String> properties) {
            callback.onReply(sessionId, properties);
        }

        @Override
        public void onUnknownSession(ClientControl.SessionPropertiesCallback callback, SessionId sessionId) {
            callback.onUnknownSession(sessionId);
        }
    }

    /**
     * Adapter for a ClientControl callback to a context callback.
     */
    @Immutable
    private static class ClientContextCallbackAdapter
        implements ClientControl.ClientContextCallback<ClientControl.ClientCallback> {
        /**
         * The context here is the plain callback itself.
         */
        @Override
        public void onDiscard(ClientControl.ClientCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onComplete(ClientControl.ClientCallback callback) {
            callback.onComplete();
        }
    }

    /**
     * Handles the response to a close or conflation request.
     */
    private static final class CallbackResponseHandler<C>
        implements ReferenceCallback<Void> {

        /**
         * Used only on failure, to reach the session's error handler.
         */
        private final InternalSession internalSession;
        private final ClientControl.ClientContextCallback<C> callback;
        private final C context;

        CallbackResponseHandler(
            InternalSession internalSession,
            C context,
            ClientControl.ClientContextCallback<C> callback) {
            this.internalSession = internalSession;
            this.callback = callback;
            this.context = context;
        }

        /**
         * The Void reply carries nothing, so success only signals onComplete with the stored
         * context.
         */
        @Override
        public void onResponse(Void response) {
            callback.onComplete(context);
        }

        /**
         * The error handler is told first, with the reason's string as message, so it sees the
         * failure before the callback's onDiscard runs.
         */
        @Override
        public void onFailure(Throwable reason) {
            internalSession.getErrorHandler().notifyError(
                new SessionErrorImpl(reason.toString(), reason));
            callback.onDiscard(context);
        }
    }

    /**
     * A null string throws NullPointerException; otherwise parsing is left to
     * SessionIdImpl.parseString.
     */
    @Override
    public SessionId sessionIdFromString(
        String sessionIdAsString) throws IllegalArgumentException {

        return SessionIdImpl.parseString(Objects.requireNonNull(sessionIdAsString, "sessionIdAsString is null"));
    }

    /**
     * The role sets are checked before the session id, so invalid sets throw
     * IllegalArgumentException even when sessionId is null.
     */
    @Override
    public CompletableFuture<?> changeRoles(
        SessionId sessionId,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) throws IllegalArgumentException {

        checkRolesSets(rolesToRemove, rolesToAdd);

        return changeRolesService.sendCommand(
            new ChangeAuthorisationRolesRequest(
                toInternalSessionId(sessionId),
                rolesToRemove,
                rolesToAdd))
            .thenApply(Functions.identity());
    }

    /**
     * Unlike the other filter methods, the count is returned as a bare Integer rather than wrapped
     * in a SessionFilterOperationResult.
     */
    @Override
    public CompletableFuture<Integer> changeRoles(
        String filter,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) throws IllegalArgumentException {

        Objects.requireNonNull(filter, "filter is null");
        checkRolesSets(rolesToRemove, rolesToAdd);

        return changeRolesFilterService
            .sendCommand(
                new ChangeAuthorisationRolesFilterRequest(
                    filter,
                    rolesToRemove,
                    rolesToAdd))
            .thenApply(CountOrParserErrors::getCountChecked);
    }

    /**
     * Both sets must be non-null, at least one must be non-empty, and they must not share a role.
     * For example remove {} and add {} throws, and remove {"A"} with add {"A","B"} throws because
     * of "A", while remove {} with add {"B"} passes.
     */
    private static void checkRolesSets(Set<String> rolesToRemove, Set<String> rolesToAdd)
        throws IllegalArgumentException {
        Objects.requireNonNull(rolesToRemove, "rolesToRemove is null");
        Objects.requireNonNull(rolesToAdd, "rolesToAdd is null");
        if (rolesToRemove.isEmpty() && rolesToAdd.isEmpty()) {
            throw new IllegalArgumentException("Both rolesToRemove and rolesToAdd sets are empty");
        }
        if (!Collections.disjoint(rolesToRemove, rolesToAdd)) {
            throw new IllegalArgumentException("Sets rolesToRemove and rolesToAdd contain same role(s)");
        }
    }

    /**
     * Each call returns a new request object, all of them sharing the one fetch context built in
     * the constructor.
     */
    @Override
    public InternalClientControl.SessionFetchRequest sessionFetchRequest() {
        return new SessionFetchRequestImpl(sessionFetchContext);
    }
}
