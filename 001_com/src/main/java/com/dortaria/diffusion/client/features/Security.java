package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session security operations.
 */
public interface Security extends Feature {

    /**
     * Authenticate this session as the new principal with the specified
     * credentials.
     *
     * @param newPrincipal the new principal
     * @param credentials the new principal's credentials
     * @return a CompletableFuture with the result of the request
     */
    CompletableFuture<Boolean> changePrincipal(String newPrincipal, Credentials credentials);

    /**
     * Authenticate this session as the new principal with the specified
     * credentials.
     *
     * @param newPrincipal the new principal
     * @param credentials the new principal's credentials
     * @param callback the callback notified on authentication result
     * @see Credentials
     * @see Credentials.Factory
     * @see #changePrincipal(String, Credentials)
     * @deprecated replaced by {@link #changePrincipal(String, Credentials)}
     */
    @Deprecated
    void changePrincipal(String newPrincipal, Credentials credentials, ChangePrincipalCallback callback);

    /**
     * Authenticate this session as the new principal with the specified
     * credentials.
     *
     * @param newPrincipal the new principal
     * @param credentials the credentials for the new principal
     * @param callback the callback notified on authentication result
     * @param context the context
     * @see Credentials
     * @see Credentials.Factory
     * @see #changePrincipal(String, Credentials)
     * @deprecated replaced by {@link #changePrincipal(String, Credentials)}
     */
    @Deprecated
    <C> void changePrincipal(String newPrincipal, Credentials credentials, C context,
                             ChangePrincipalContextCallback<C> callback);

    /**
     * Gets the global permissions of the session.
     *
     * @return A CompletableFuture with a Set of global permissions
     */
    CompletableFuture<Set<GlobalPermission>> getGlobalPermissions();

    /**
     * Gets the permissions of the session for a path.
     *
     * @param path the path
     * @return A CompletableFuture with a Set of path permissions
     */
    CompletableFuture<Set<PathPermission>> getPermissionsForPath(String path);

    // -------------------------
    // CALLBACK INTERFACES.
    // ------------------------

    /**
     * Callback notification for a session principal change operation.
     *
     * @deprecated replaced by {@link #changePrincipal(String, Credentials)}
     */
    @Deprecated
    interface ChangePrincipalCallback extends Callback {

        /**
         * Invoked when the principal has been changed.
         */
        void onPrincipalChanged();

        /**
         * Invoked when the attempted principal change operation's authentication failed.
         */
        void onAuthenticationFailure();

        /**
         * Default implementation of ChangePrincipalCallback that logs
         * all notifications to a logger.
         */
        class Default extends Callback.Default implements ChangePrincipalCallback {
            /**
             * Logger keyed to this nested Default; onDiscard comes from Callback.Default.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(ChangePrincipalCallback.Default.class);

            /**
             * A successful principal change is routine, so it is logged only at debug level.
             */
            @Override
            public void onPrincipalChanged() {
                // This only logs; it is not evidence that the server applied the change beyond
                // this callback firing.
                LOG.debug("{} - Principal changed", this);
            }

            /**
             * Authentication failure is logged at warn level, unlike success, because the session
             * keeps its previous principal.
             */
            @Override
            public void onAuthenticationFailure() {
                // No credentials are logged, only the callback instance.
                LOG.warn("{} - Principal authentication failed", this);
            }

        }
    }

    /**
     * Context callback notified of a session principal change operation.
     *
     * @param <C> The type of the context
     * @see ChangePrincipalCallback
     * @deprecated replaced by {@link #changePrincipal(String, Credentials)}
     */
    @Deprecated
    interface ChangePrincipalContextCallback<C> extends ContextCallback<C> {

        /**
         * Invoked when the principal has been changed.
         *
         * @param context the context
         */
        void onPrincipalChanged(C context);

        /**
         * Invoked when an attempted principal change operation's
         * authentication failed.
         *
         * @param context the context
         */
        void onAuthenticationFailure(C context);

        /**
         * Default implementation of ChangePrincipalContextCallback that
         * logs all notifications to a logger.
         */
        class Default<C> extends ContextCallback.Default<C>
            implements ChangePrincipalContextCallback<C> {
            /**
             * Logger keyed to this nested Default; discard handling comes from
             * ContextCallback.Default.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(ChangePrincipalContextCallback.Default.class);

            /**
             * The context is only logged, so a null context is allowed.
             */
            @Override
            public void onPrincipalChanged(C context) {
                LOG.debug("{} - Principal changed, context={}", this, context);
            }

            /**
             * Logged at warn level to match the non-context ChangePrincipalCallback.Default.
             */
            @Override
            public void onAuthenticationFailure(C context) {
                // The context is logged with the failure so the caller can tell which change
                // request it belongs to.
                LOG.warn("{} - Principal authentication failed, context={}",
                    this, context);
            }

        }
    }
}
