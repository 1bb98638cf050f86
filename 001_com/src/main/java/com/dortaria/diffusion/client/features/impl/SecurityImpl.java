/*
 * Lets a session switch its principal and query its permissions by sending commands to the
 * CHANGE_PRINCIPAL, LIST_GLOBAL_PERMISSIONS and LIST_PATH_PERMISSIONS services, whose references
 * are obtained once in the constructor. A principal change builds its request through newRequest.
 * Only a true reply from the server updates the principal recorded on the internal session,
 * whether the caller uses the future or a callback. Plain callbacks go through the context-based
 * variant with a shared stateless adapter that passes the callback as its own context.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.Security;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Simple implementation of Security feature.
 *
 */
@Immutable
public final class SecurityImpl extends AbstractFeature implements Security {

    /**
     * Stateless, so a single instance is reused by every plain-callback changePrincipal call.
     */
    private static final ChangePrincipalContextCallback<ChangePrincipalCallback> CHANGE_PRINCIPAL_CONTEXT_CALLBACK_ADAPTER =
        new ChangePrincipalContextCallbackAdapter();

    private final ServiceReference<ChangePrincipalRequest, Boolean> changePrincipalService;
    private final ServiceReference<Void, GlobalPermissionsSet> listGlobalPermissionsService;
    private final ServiceReference<String, PathPermissionsSet> listPathPermissionsService;

    /**
     * Create a security feature.
     *
     * @param userSession - the session handle
     * @param internalSession - the session handle's internals
     */
    public SecurityImpl(Session userSession, InternalSession internalSession) {
        super(userSession, internalSession);
        ServiceLocator serviceLocator = internalSession.getServiceLocator();
        changePrincipalService = serviceLocator.obtainService(CommonServices.CHANGE_PRINCIPAL);
        listGlobalPermissionsService = serviceLocator.obtainService(CommonServices.LIST_GLOBAL_PERMISSIONS);
        listPathPermissionsService = serviceLocator.obtainService(CommonServices.LIST_PATH_PERMISSIONS);
    }

    @Override
    public CompletableFuture<Boolean> changePrincipal(String principal, Credentials credentials) {
        final String newPrincipal = principal;

        // newRequest runs before the command is sent, so a null principal or null credentials
        // throws immediately instead of completing the future exceptionally.
        return changePrincipalService.sendCommand(newRequest(principal, credentials))
            .thenApply(changeSuccess -> {

                // The local principal is set only on success, and before the returned future
                // completes, so dependent stages already see the new principal; a false reply
                // leaves the principal unchanged and is returned as-is.
                if (changeSuccess) {
                    internalSession().setPrincipal(newPrincipal);
                }

                return changeSuccess;

            });
    }

    @Override
    public void changePrincipal(
        String principal,
        Credentials credentials,
        ChangePrincipalCallback callback) {

        changePrincipal(
            principal,
            credentials,
            Objects.requireNonNull(callback, "callback is null"),
            CHANGE_PRINCIPAL_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void changePrincipal(
        String principal,
        Credentials credentials,
        final C context,
        final ChangePrincipalContextCallback<C> callback) {

        // The callback is checked before the request is built, so when both it and the principal
        // are null the exception message names the callback.
        Objects.requireNonNull(callback, "callback is null");

        final String newPrincipal = principal;

        changePrincipalService.sendCommand(
            newRequest(principal, credentials),
            new ReferenceCallback<Boolean>() {
                @Override
                public void onResponse(Boolean reference) {
                    // Success updates the session principal before notifying, as the future
                    // variant does; a false reply is reported as an authentication failure and
                    // leaves the principal unchanged.
                    if (reference) {
                        internalSession().setPrincipal(newPrincipal);
                        callback.onPrincipalChanged(context);
                    }
                    else {
                        callback.onAuthenticationFailure(context);
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    // A failed command, whatever its cause, is reported as a discard, which is
                    // kept separate from a rejected authentication.
                    callback.onDiscard(context);
                }
            });
    }

    @Override
    public CompletableFuture<Set<GlobalPermission>> getGlobalPermissions() {
        // The list-global service takes a Void request, so null is the only value that can be
        // sent.
        return listGlobalPermissionsService.sendCommand(
            null).thenApply(GlobalPermissionsSet::getPermissions);
    }

    @Override
    public CompletableFuture<Set<PathPermission>> getPermissionsForPath(String path) {
        // The path is null-checked before sending, and the permission set is extracted from the
        // reply with getPermissions.
        return listPathPermissionsService.sendCommand(
            Objects.requireNonNull(path, "path is null")).thenApply(PathPermissionsSet::getPermissions);
    }

    private static ChangePrincipalRequest newRequest(
        String principal,
        Credentials credentials) {

        return new ChangePrincipalRequest(
            Objects.requireNonNull(principal, "principal is null"),
            Objects.requireNonNull(credentials, "credentials is null"));
    }

    private static class ChangePrincipalContextCallbackAdapter implements ChangePrincipalContextCallback<ChangePrincipalCallback> {
        @Override
        public void onDiscard(ChangePrincipalCallback context) {
            context.onDiscard();
        }

        @Override
        public void onPrincipalChanged(ChangePrincipalCallback context) {
            context.onPrincipalChanged();
        }

        @Override
        public void onAuthenticationFailure(ChangePrincipalCallback context) {
           context.onAuthenticationFailure();
        }
    }
}
