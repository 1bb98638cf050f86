package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * A feature that allows you to manage system authentication.
 * <P>
 * This uses the Diffusion system authentication store.
 */
public interface SystemAuthenticationControl extends SecurityStoreFeature {

    /**
     * Obtains the current system authentication configuration.
     *
     * @return a {@link CompletableFuture} that resolves to the
     * {@link SystemAuthenticationConfiguration}.
     */
    CompletableFuture<SystemAuthenticationConfiguration> getSystemAuthentication();

    /**
     * Obtains the current system authentication configuration.
     *
     * @param callback a {@link ConfigurationCallback} to be notified when the
     * request is successfully processed.
     *
     * @deprecated See {@link #getSystemAuthentication()}
     */
    @Deprecated
    void getSystemAuthentication(ConfigurationCallback callback);

    /**
     * Obtains the current system authentication configuration.
     *
     * @param context an additional context object to be supplied to
     * the callback routines whenever they are invoked.
     * @param callback a {@link ConfigurationContextCallback} to be notified when the
     * request is successfully processed.
     * @param <C> The type of the context object.
     *
     * @deprecated See {@link #getSystemAuthentication()}
     */
    @Deprecated
    <C> void getSystemAuthentication(
        C context,
        ConfigurationContextCallback<C> callback);

    /**
     * Obtains a {@link ScriptBuilder} to use with
     * {@link #updateSystemAuthentication(String)}
     * <p>
     * Note that the builder can be reused but is not thread-safe.
     *
     * @return a {@link ScriptBuilder} to use with
     * {@link #updateSystemAuthentication(String)}
     */
    ScriptBuilder scriptBuilder();

    /**
     * A Server script builder for building change scripts that can be executed
     * by {@link SystemAuthenticationControl#updateSystemAuthentication(String)}
     * <P>
     * Instances of this interface are obtained from {@link #scriptBuilder()}
     * and this interface is not implemented by the client.
     */
    interface ScriptBuilder {

        /**
         * Add the steps needed to create the given principal in the system
         * authentication store with the given roles and password.
         *
         * @param principal the principal to add
         * @param roles a set of the roles to assign to the user
         * @param password the password
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder addPrincipal(
            String principal,
            String password,
            Set<String> roles);

        /**
         * Add the steps needed to create the given principal in the system
         * authentication store with the given roles and password, locked by
         * the given locking principal.
         *
         * @param principal the principal to add
         * @param roles a set of the roles to assign to the user
         * @param password the password
         * @param lockingPrincipal the principal to lock the added principal
         * with
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder addPrincipal(
            String principal,
            String password,
            Set<String> roles,
            String lockingPrincipal);

        /**
         * Add the steps needed to set the password of the given principal to the
         * provided value.
         *
         * @param principal the principal to set the password for
         * @param password the new password
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder setPassword(String principal, String password);

        /**
         * Add the step to verify the password for the given principal matches the
         * given value.
         *
         * @param principal the principal to verify the password of
         * @param password the password to check
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder verifyPassword(String principal, String password);

        /**
         * Add the steps needed to assign the given roles to the specified
         * principal.
         * <p>
         * Note that this method replaces the roles assigned to the principal;
         * it does not add them.
         *
         * @param principal the principal to assign the roles to
         * @param roles a set of roles to assign to the user
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder assignRoles(String principal, Set<String> roles);

        /**
         * Add the steps needed to remove the given principal from the system
         * authentication store. It is not an error to specify a principal that is
         * not in the store.
         *
         * @param principal the principal name to remove
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder removePrincipal(String principal);

        /**
         * Change the policy used when an anonymous user connects. The user
         * connecting anonymously will be assigned the given roles.
         *
         * @param roles the roles to assign to anonymous users
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder allowAnonymousConnections(Set<String> roles);

        /**
         * Change the policy used when an anonymous user connects. Anonymous
         * users will not be allowed to connect.
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder denyAnonymousConnections();

        /**
         * Change the policy used when an anonymous user connects. Anonymous
         * users will be allowed to connect if any subsequent security handlers
         * allow it, otherwise they will be denied.
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder abstainAnonymousConnections();

        /**
         * Change the policy used when a client proposes certain properties
         * as part of the session creation against the supplied property value.
         * The client will be allowed to set the property if the association
         * of the property with the given value is in the supplied set.
         *
         * @param name  the name of the property
         * @param values    the set of values that are acceptable to trust this
         * client proposed property
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder trustClientProposedPropertyIn(String name, Set<String> values);

        /**
         * Change the policy used when a client proposes certain properties
         * as part of the session creation against the supplied regex.
         * The client will be allowed to set the property if the value is
         * accepted by the regex.
         *
         * @param name          the name of the property
         * @param regex         the regex that the property value must match to
         * be trusted
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder trustClientProposedPropertyMatches(String name, String regex);

        /**
         * Change the policy used when a client proposes certain properties
         * as part of the session creation. Take no action for the property, but
         * if no configured ClientPropertySecurityHandlerFactory handles the
         * given property then the default action is taken, which is to
         * ignore that property.
         *
         * @param name          the name of the property
         *
         * @return the {@link ScriptBuilder}
         */
        ScriptBuilder ignoreClientProposedProperty(String name);

        /**
         * Appends the given script to this script builder.
         *
         * @param script the script to append after any existing steps in this
         * builder.
         *
         * @return this builder.
         */
        ScriptBuilder append(ScriptBuilder script);

        /**
         * Obtains the script so far as a string.
         *
         * @return the script as a string.
         */
        String script();
    }

    /**
     * Representation of the system authentication configuration.
     *
     * Instances of this interface are returned by
     * {@link #getSystemAuthentication()} and this interface is not implemented
     * by the client.
     *
     */
    interface SystemAuthenticationConfiguration {

        /**
         * @return a collection of all the principals in the store. Each element
         * of the collection contains the principal name and its assigned roles.
         */
        Collection<SystemPrincipal> getPrincipals();

        /**
         * @return the action to take when an anonymous user connects.
         */
        AnonymousConnectionAction getAnonymousAction();

        /**
         * @return if {@link #getAnonymousAction()} returns
         * {@link AnonymousConnectionAction#ALLOW}, this will return the set of
         * roles to assign to the anonymous user. If
         * {@link #getAnonymousAction()} returns any other value, this will
         * return null.
         */
        Set<String> getRolesForAnonymousSessions();

        /**
         * Returns the container of the actions for properties set at connection
         * time by a client.
         *
         * @return a Map of the name of the clientProposed property against
         * the SessionPropertyValidation which encapsulates the action
         */
        Map<String, SessionPropertyValidation> getTrustedClientProposedProperties();
    }

    /**
     * Representation of a principal in the system authentication store.
     *
     * Instances of this interface are returned by
     * {@link #getSystemAuthentication()} and this interface is not implemented
     * by the client.
     *
     */
    interface SystemPrincipal {

        /**
         * Get the name of the principal.
         *
         * @return the name of the principal
         */
        String getName();

        /**
         * Get the roles assigned to this principal.
         *
         * @return the roles assigned to this principal
         */
        Set<String> getAssignedRoles();

        /**
         * Get the principal that locked this principal if it has one.
         *
         * @return the locking principal of this principal, if any
         */
        Optional<String> getLockingPrincipal();
    }

    /**
     * The action to take when an anonymous user connects
     */
    enum AnonymousConnectionAction {
        /** Permit anonymous users to connect. */
        ALLOW,
        /** Prevent anonymous users from connecting. */
        DENY,
        /**
         * Abstain from making a decision and allow other handlers to make a
         * decision. If no other handler can make a decision anonymous users
         * will be permitted to connect.
         */
        ABSTAIN
    }

    /**
     * Representation of the sessionPropertyValidation that can be defined on a
     * particular clientProposedProperty.
     * <p>
     * Instances of this interface are returned by
     * {@link SystemAuthenticationConfiguration#getTrustedClientProposedProperties()}
     * and this interface is not implemented by the client.
     */
    interface SessionPropertyValidation {

        /**
         * A SessionPropertyValidation defined as a whitelist of values
         */
        interface ValuesSessionPropertyValidation extends SessionPropertyValidation {
            /**
             * @return the whitelist of values
             */
            Set<String> getValues();
        }

        /**
         * A SessionPropertyValidation defined by a regex
         */
        interface MatchesSessionPropertyValidation extends SessionPropertyValidation {
            /**
             * @return  the String representation of the regex
             */
            String getRegex();
        }
    }


    /**
     * A request response pattern callback to inform the client asynchronously
     * that the system authentication configuration has been obtained
     * successfully.
     *
     * @see SystemAuthenticationControl#getSystemAuthentication()
     */
    @Deprecated
    interface ConfigurationCallback extends Callback {

        /**
         * The method that will be invoked when the system authentication has
         * been obtained successfully.
         *
         * @param configuration the system authentication configuration
         */
        void onReply(SystemAuthenticationConfiguration configuration);
    }

    /**
     * A request response pattern callback to inform the client asynchronously
     * that the system authentication configuration has been fetched.
     *
     * @see SystemAuthenticationControl#getSystemAuthentication(Object, ConfigurationContextCallback)
     */
    @Deprecated
    interface ConfigurationContextCallback<C> extends ContextCallback<C> {

        /**
         * The method that will be invoked when the system authentication
         * configuration has been fetched.
         *
         * @param context an additional context object
         * @param configuration a system configuration
         */
        void onReply(C context, SystemAuthenticationConfiguration configuration);
    }

}
