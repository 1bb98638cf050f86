package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that reads and updates the security store of the server: roles and their permissions.
 */
public interface SecurityControl extends SecurityStoreFeature {

    /**
     * Gets the security configuration.
     *
     * @return a future that completes with the configuration
     */
    CompletableFuture<SecurityConfiguration> getSecurity();

    /**
     * Gets the security configuration.
     *
     * @param callback notified of the result
     * @throws SessionClosedException if the session is closed
     * @deprecated use {@link #getSecurity()}
     */
    @Deprecated
    void getSecurity(ConfigurationCallback callback) throws SessionClosedException;

    /**
     * Gets the security configuration.
     *
     * @param <C> the context type
     * @param context passed to the callback
     * @param callback notified of the result
     * @throws SessionClosedException if the session is closed
     * @deprecated use {@link #getSecurity()}
     */
    @Deprecated
    <C> void getSecurity(C context, ConfigurationContextCallback<C> callback) throws SessionClosedException;

    /**
     * @return a new, empty script builder
     */
    ScriptBuilder scriptBuilder();

    /**
     * Builds security store scripts; each method appends a command.
     */
    interface ScriptBuilder {

        /**
         * @param roles the roles of anonymous sessions
         * @return this builder
         */
        ScriptBuilder setRolesForAnonymousSessions(Set<String> roles);

        /**
         * @param roles the roles of named sessions
         * @return this builder
         */
        ScriptBuilder setRolesForNamedSessions(Set<String> roles);

        /**
         * @param role the role
         * @param permissions its global permissions
         * @return this builder
         */
        ScriptBuilder setGlobalPermissions(String role, Set<GlobalPermission> permissions);

        /**
         * @param role the role
         * @param permissions its default path permissions
         * @return this builder
         */
        ScriptBuilder setDefaultPathPermissions(String role, Set<PathPermission> permissions);

        /**
         * @param path the path to isolate from the permissions of its parents
         * @return this builder
         */
        ScriptBuilder isolatePath(String path);

        /**
         * @param path the path to stop isolating
         * @return this builder
         */
        ScriptBuilder deisolatePath(String path);

        /**
         * @param role the role
         * @param path the path
         * @param permissions the permissions of the role for the path
         * @return this builder
         */
        ScriptBuilder setPathPermissions(String role, String path, Set<PathPermission> permissions);

        /**
         * @param role the role
         * @param path the path
         * @return this builder
         */
        ScriptBuilder removePathPermissions(String role, String path);

        /**
         * @param role the role
         * @param includedRoles the roles it includes
         * @return this builder
         */
        ScriptBuilder setRoleIncludes(String role, Set<String> includedRoles);

        /**
         * @param role the role
         * @param lockingPrincipal the only principal that may change the role
         * @return this builder
         */
        ScriptBuilder setRoleLockedByPrincipal(String role, String lockingPrincipal);

        /**
         * @param other a builder whose script is appended
         * @return this builder
         */
        ScriptBuilder append(ScriptBuilder other);

        /**
         * @return the script
         */
        String script();
    }

    /**
     * The security configuration of the server.
     */
    interface SecurityConfiguration {

        /**
         * @return the roles of anonymous sessions
         */
        Set<String> getRolesForAnonymousSessions();

        /**
         * @return the roles of named sessions
         */
        Set<String> getRolesForNamedSessions();

        /**
         * @return the roles
         */
        List<Role> getRoles();

        /**
         * @return the isolated paths
         */
        Set<String> getIsolatedPaths();
    }

    /**
     * A role and its permissions.
     */
    interface Role {

        /**
         * @return the role name
         */
        String getName();

        /**
         * @return the global permissions
         */
        Set<GlobalPermission> getGlobalPermissions();

        /**
         * @return the default path permissions
         */
        Set<PathPermission> getDefaultPathPermissions();

        /**
         * @return the path permissions by path
         */
        Map<String, Set<PathPermission>> getPathPermissions();

        /**
         * @return the roles this role includes
         */
        Collection<String> getIncludedRoles();

        /**
         * @return the only principal that may change the role, if any
         */
        Optional<String> getLockingPrincipal();
    }

    /**
     * Callback of a configuration request.
     *
     * @deprecated use {@link #getSecurity()}
     */
    @Deprecated
    interface ConfigurationCallback extends Callback {

        /**
         * @param configuration the configuration
         */
        void onReply(SecurityConfiguration configuration);
    }

    /**
     * Callback of a configuration request, with a context.
     *
     * @param <C> the context type
     * @deprecated use {@link #getSecurity()}
     */
    @Deprecated
    interface ConfigurationContextCallback<C> extends ContextCallback<C> {

        /**
         * @param context the context
         * @param configuration the configuration
         */
        void onReply(C context, SecurityConfiguration configuration);
    }
}
