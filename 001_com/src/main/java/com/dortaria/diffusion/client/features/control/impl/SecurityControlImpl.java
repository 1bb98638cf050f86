/*
 * Reads the server's security configuration for a session and builds command scripts. Reading goes
 * through one GET_SECURITY service reference, obtained at construction, either as a
 * CompletableFuture or through a callback with a caller-supplied context. The plain callback form
 * is routed through a shared stateless adapter that passes the callback itself as the context.
 * UPDATE_SECURITY is handed to the base class, and scriptBuilder hands out fresh mutable builders
 * that accumulate newline-separated command text.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_SECURITY;
import static com.dortaria.diffusion.command.services.definition.CommonServices.UPDATE_SECURITY;
import static com.dortaria.diffusion.java7.Functions.identity;
import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.Permission;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link SecurityControl}.
 *
 *
 */
@Immutable
public final class SecurityControlImpl extends SecurityStoreFeatureImpl
    implements SecurityControl {
    /**
     * Stateless and static, so one instance serves every call of the single-argument getSecurity;
     * the context it receives is the user's ConfigurationCallback, and it forwards the reply or
     * error to it unchanged.
     */
    private static final ConfigurationContextCallback<ConfigurationCallback> GET_SECURITY_CALLBACK_ADAPTER =
        new ConfigurationContextCallback<ConfigurationCallback>() {

            @Override
            public void onReply(ConfigurationCallback context, SecurityConfiguration configuration) {
                context.onReply(configuration);

            }

            @Override
            public void onError(ConfigurationCallback context, ErrorReason errorReason) {
                context.onError(errorReason);
            }

        };

    /**
     * Obtained once in the constructor and shared by all three getSecurity forms; with Void as its
     * first type argument, each call sends null as the request.
     */
    private final ServiceReference<Void, SecurityConfiguration> getSecurity;

    /**
     * Constructor.
     *
     * @param session the session
     * @param internalSession the internal session
     */
    public SecurityControlImpl(Session session, InternalSession internalSession) {
        // The update service is left to the base class; this class itself only needs the read
        // service.
        super(session, internalSession, UPDATE_SECURITY);
        getSecurity = internalSession.getServiceLocator().obtainService(GET_SECURITY);
    }

    @Override
    public CompletableFuture<SecurityConfiguration> getSecurity() {
        // thenApply with identity yields a dependent future that completes with the same
        // configuration, or completes exceptionally if the command fails.
        return getSecurity.sendCommand(null).thenApply(identity());
    }

    @Override
    public void getSecurity(final ConfigurationCallback callback) throws SessionClosedException {
        // The callback is checked here and then used as the context, so the shared adapter
        // recovers it from the context argument.
        getSecurity(requireNonNull(callback, "callback is null"), GET_SECURITY_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void getSecurity(final C context, final ConfigurationContextCallback<C> callback)
        throws SessionClosedException {

        // Checked before the command is sent, so a null callback fails at once rather than when
        // the reply arrives; the context is not checked and may be null, being passed back as is.
        requireNonNull(callback, "callback is null");

        // Each call creates its own ReferenceCallback that captures the context and the user
        // callback, bridging the service's one-argument responses to the two-argument context
        // callback.
        getSecurity.sendCommand(null, new ReferenceCallback<SecurityConfiguration>() {

            @Override
            public void onResponse(SecurityConfiguration response) {
                callback.onReply(context, response);
            }

            @Override
            public void onFailure(Throwable reason) {
                // Failures arrive as a Throwable and are converted by
                // ErrorReasonException.localExceptionToErrorReason, so the user callback receives
                // an ErrorReason.
                callback.onError(context, ErrorReasonException.localExceptionToErrorReason(reason));
            }
        });
    }

    @Override
    public ScriptBuilder scriptBuilder() {
        // A new builder per call, so separate scripts never share their command buffer.
        return new ScriptBuilderImpl();
    }

    @NotThreadSafe
    private static final class ScriptBuilderImpl implements ScriptBuilder {
        /**
         * Holds the whole script; each command appended by the methods below is one line, and the
         * methods return this builder so calls can be chained.
         */
        private final StringBuilder commands = new StringBuilder("");

        /**
         * Puts a newline only between commands, so the first command has none before it. For
         * example, isolatePath of a then deisolatePath of b gives two lines joined by a single
         * newline.
         */
        private void maybeAppendNewLine() {
            if (commands.length() > 0) {
                commands.append('\n');
            }
        }

        @Override
        public ScriptBuilder setRolesForAnonymousSessions(Set<String> roles) {
            // Null checks run before anything is appended, so a rejected call leaves the script
            // unchanged.
            final Set<String> nonNullRoles = requireNonNull(roles, "roles is null");

            maybeAppendNewLine();

            commands.append("set roles for anonymous sessions ");

            // The role set follows the fixed command text; its formatting is left to appendSet,
            // which setRoleIncludes shares.
            appendSet(commands, nonNullRoles);

            return this;
        }

        @Override
        public ScriptBuilder setRolesForNamedSessions(Set<String> roles) {
            final Set<String> nonNullRoles = requireNonNull(roles, "roles is null");

            maybeAppendNewLine();

            commands.append("set roles for named sessions ");

            appendSet(commands, nonNullRoles);

            return this;
        }

        @Override
        public ScriptBuilder setGlobalPermissions(String role, Set<GlobalPermission> permissions) {
            final String nonNullRole = requireNonNull(role, "role is null");
            final Set<GlobalPermission> nonNullPermissions = requireNonNull(permissions, "permissions is null");
            maybeAppendNewLine();

            // The role goes through quoteAndEscape before being appended, as do the role, path and
            // principal arguments of the other commands.
            commands
                .append("set ")
                .append(quoteAndEscape(nonNullRole))
                .append(" permissions ");

            appendPermissions(commands, nonNullPermissions);

            return this;
        }

        @Override
        public ScriptBuilder setDefaultPathPermissions(String role, Set<PathPermission> permissions) {
            final String nonNullRole = requireNonNull(role, "role is null");
            final Set<? extends Permission> nonNullPermissions = requireNonNull(permissions, "permissions is null");

            maybeAppendNewLine();

            commands
                .append("set ")
                .append(quoteAndEscape(nonNullRole))
                .append(" default path permissions ");

            appendPermissions(commands, nonNullPermissions);

            return this;
        }

        @Override
        public ScriptBuilder isolatePath(String path) {
            final String nonNullPath = requireNonNull(path, "path is null");
            maybeAppendNewLine();

            commands
                .append("isolate path ")
                .append(quoteAndEscape(nonNullPath));

            return this;
        }

        @Override
        public ScriptBuilder deisolatePath(String path) {
            final String nonNullPath = requireNonNull(path, "path is null");
            maybeAppendNewLine();

            commands
                .append("deisolate path ")
                .append(quoteAndEscape(nonNullPath));

            return this;
        }

        @Override
        public ScriptBuilder setPathPermissions(String role, String path, Set<PathPermission> permissions) {
            final String nonNullRole = requireNonNull(role, "role is null");
            final String nonNullPath = requireNonNull(path, "path is null");
            final Set<? extends Permission> nonNullPermissions = requireNonNull(permissions, "permissions is null");
            maybeAppendNewLine();

            commands
                .append("set ")
                .append(quoteAndEscape(nonNullRole))
                .append(" path ")
                .append(quoteAndEscape(nonNullPath))
                .append(" permissions ");
            appendPermissions(commands, nonNullPermissions);

            return this;
        }

        @Override
        public ScriptBuilder removePathPermissions(String role, String path) {
            final String nonNullRole = requireNonNull(role, "role is null");
            final String nonNullPath = requireNonNull(path, "path is null");
            maybeAppendNewLine();

            // Unlike the set commands, this line names the role before the path and ends with the
            // path, with no permission list.
            commands.append("remove ")
                .append(quoteAndEscape(nonNullRole))
                .append(" permissions for path ")
                .append(quoteAndEscape(nonNullPath));
            return this;
        }

        @Override
        public ScriptBuilder setRoleIncludes(String role, Set<String> includedRoles) {
            final String nonNullRole = requireNonNull(role, "role is null");
            final Set<String> nonNullIncludedRoles = requireNonNull(includedRoles, "includedRoles is null");
            maybeAppendNewLine();

            commands
                .append("set ")
                .append(quoteAndEscape(nonNullRole))
                .append(" includes ");

            appendSet(commands, nonNullIncludedRoles);
            return this;
        }

        @Override
        public ScriptBuilder setRoleLockedByPrincipal(String role, String lockingPrincipal) {
            final String nonNullRole = requireNonNull(role, "role is null");
            final String nonNullPrincipal = requireNonNull(lockingPrincipal, "lockingPrincipal is null");
            maybeAppendNewLine();

            commands.append("set role ")
                .append(quoteAndEscape(nonNullRole))
                .append(" locked by principal ")
                .append(quoteAndEscape(nonNullPrincipal));

            return this;
        }

        @Override
        public String script() {
            return commands.toString();
        }

        /**
         * Copies the other builder's current script text; later changes to the other builder are
         * not reflected here.
         */
        @Override
        public ScriptBuilder append(ScriptBuilder other) {
            maybeAppendNewLine();
            commands.append(other.script());
            return this;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " [" + commands + ']';
        }
    }
}
