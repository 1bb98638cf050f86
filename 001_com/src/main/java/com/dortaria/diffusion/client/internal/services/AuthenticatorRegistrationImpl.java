/*
 * Registers a control authenticator with the server and routes the server's authentication
 * requests to it. The constructor adds an AuthenticatorService to the service registry. register
 * opens a conversation whose handler wraps an AuthenticatorAdapter, then sends a registration
 * request that carries that conversation id. For each authentication request, AuthenticatorService
 * wraps the request and its callback in a Response and delivers it to the conversation named by
 * the request's context; the adapter passes it to the authenticator, whose verdict goes back
 * through the callback. The future returned by register completes when the server confirms the
 * registration, or completes exceptionally if the registration fails.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.AuthenticationControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.java7.Streams;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Provides the service to register authenticators.
 */
@Immutable
public final class AuthenticatorRegistrationImpl extends AbstractRegistration implements AuthenticatorRegistration {

    /**
     * Constructor.
     *
     * @param internalSession the session
     * @param serviceRegistry the service registry
     */
    public AuthenticatorRegistrationImpl(InternalSession internalSession, MutableServiceRegistry serviceRegistry) {
        super(internalSession);
        // Adding the receiving service here lets requests reach any conversation this instance
        // opens; a request whose context matches no open conversation makes AuthenticatorService
        // throw NoSuchConversationException.
        serviceRegistry.add(
                CommonServices.AUTHENTICATOR,
                new AuthenticatorService());
    }

    @Override
    public CompletableFuture<Registration> register(
            String name,
            AuthenticationControl.ControlAuthenticator authenticator) {

        final InternalSession internalSession = getInternalSession();

        @SuppressWarnings("unchecked")
        final ServiceReference<AuthenticatorRegistrationRequest, Void> registrationService =
                internalSession.getServiceLocator().obtainService(CommonServices.AUTHENTICATOR_REGISTRATION);
        @SuppressWarnings("unchecked")
        final ServiceReference<AuthenticatorRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(CommonServices.AUTHENTICATOR_DEREGISTRATION);

        // The same parameters object is sent for both registration and deregistration, so a
        // deregistration names the same service, control group and authenticator name.
        final AuthenticatorRegistrationParameters parameters =
                new AuthenticatorRegistrationParameters(CommonServices.AUTHENTICATOR, ControlGroup.DEFAULT, name);

        // AbstractHandlerAdapter completes this future with the InternalRegistration when the
        // conversation gets ACTIVE. It completes exceptionally through onError if the conversation
        // is discarded while still registering.
        final WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();
        
        // open a conversation for authentication requests
        final HandlerAdapter<Response> adapter = new AuthenticatorAdapter(authenticator, result);
        // The deregister function ignores the conversation id and just resends the parameters. It
        // runs when the Registration is closed, and also straight away if the adapter throws while
        // handling a request.
        final ConversationId cid = createConversation(adapter, ignored -> deregistration.sendCommand(parameters));

        // The conversation has to exist before this send because the request carries its id. On
        // success RegistrationReferenceCallback moves the conversation to ACTIVE; on failure it
        // discards the conversation, which fails the result future.
        registrationService.sendCommand(new AuthenticatorRegistrationRequest(parameters, cid),
                /* error handler */ new RegistrationReferenceCallback(cid));

        // thenApply returns a dependent future, so callers get a plain CompletableFuture, and
        // completing it has no effect on result.
        return result.thenApply(Functions.identity());
    }

    /**
     * Adapts the authenticator so that it can be used when processing an
     * {@link AuthenticatorRequest request}.
     */
    private final class AuthenticatorAdapter extends AbstractHandlerAdapter<Response> {

        private final AuthenticationControl.ControlAuthenticator authenticator;

        /**
         * Constructor.
         *
         * @param authenticator   the authenticator
         * @param registrationFuture     the future for the registration, to be completed when the server confirms
         * registration
         */
        private AuthenticatorAdapter(
                AuthenticationControl.ControlAuthenticator authenticator,
                WaitProtectedCompletableFuture<Registration> registrationFuture) {

            super(registrationFuture);
            this.authenticator = authenticator;
        }

        @Override
        public void respondToHandler(Response response) {
            // Each request arrives wrapped in a Response, which pairs the server request with the
            // callback that must carry the verdict back.
            final AuthenticatorRequest request = response.getRequest();
            final CommandService.ServiceCallback<AuthenticatorResponse> serviceCallback = response.getCallback();
            final Map<String, String> sessionProperties = request.getSessionProperties();
            // The authenticator receives a copy of the session properties. The original map stays
            // unchanged for the comparison in allow(properties).
            authenticator.authenticate(
                    request.getPrincipal(),
                    request.getCredentials(),
                    new HashMap<>(sessionProperties),
                    request.getProposedProperties(),
                    new Authenticator.Callback() {
                        @Override
                        public void deny() {
                            serviceCallback.respond(AuthenticatorResponse.DENY);
                        }

                        // Fixed session properties are dropped when their value is unchanged, and
                        // every other entry is kept. For example, if fixed key K is "a" in the
                        // session and the authenticator returns K as "a" together with a non-fixed
                        // key X as "1", only X is sent. A non-fixed key is sent even when its
                        // value is unchanged.
                        @Override
                        public void allow(Map<String, String> properties) {
                            // allow only additions/changes to the session properties
                            serviceCallback.respond(
                                AuthenticatorResponse.allow(Streams.stream(properties.entrySet())
                                    .filter(e -> !PropertyUtils.isFixedSessionProperty(e.getKey()) ||
                                            !e.getValue().equals(sessionProperties.get(e.getKey())))
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));
                        }

                        @Override
                        public void allow() {
                            // Allows the session with an empty property map, so no properties are
                            // added or changed.
                            serviceCallback.respond(AuthenticatorResponse.allow(Collections.emptyMap()));
                        }

                        @Override
                        public void abstain() {
                            serviceCallback.respond(AuthenticatorResponse.ABSTAIN);
                        }
                    });
        }

        @Override
        public void closeHandler() {
            // Runs when the conversation receives CLOSED, which happens after a Registration.close
            // deregistration succeeds.
            authenticator.onClose();
        }

        @Override
        protected void reportPostRegistrationError(Throwable reason) {
            // Used for errors after registration has completed, and for any session close. The
            // Throwable is converted to an ErrorReason for the authenticator.
            authenticator.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }

        @Override
        public String toString() {
            // The adapter is what ConversationHandler logs when a handler throws, so delegating
            // here puts the authenticator in those log entries.
            return authenticator.toString();
        }
    }

    /**
     * The service used by Diffusion server to request authentication.
     */
    private final static class AuthenticatorService
            extends AbstractCommandService<AuthenticatorRequest, AuthenticatorResponse, InternalSession> {

        @Override
        public void safeOnRequest(
                InternalSession internalSession,
                AuthenticatorRequest request,
                CommandService.ServiceCallback<AuthenticatorResponse> callback) throws NoSuchConversationException {

            // The request context is used as the conversation id. The Response carries the
            // callback, so the adapter can reply, and ConversationHandler can fail the request
            // with CALLBACK_EXCEPTION if the authenticator throws.
            internalSession.getConversations().respond(request.getContext(), new Response(request, callback));
        }

    }

    /**
     * The result of a {@link AuthenticatorRequest}.
     */
    private static final class Response
            extends AbstractRegistration.ServiceCallbackResponse<AuthenticatorResponse> {

        private final AuthenticatorRequest request;

        Response(
                AuthenticatorRequest request,
                CommandService.ServiceCallback<AuthenticatorResponse> callback) {

            super(callback);
            this.request = request;
        }

        AuthenticatorRequest getRequest() {
            return request;
        }
    }
}
