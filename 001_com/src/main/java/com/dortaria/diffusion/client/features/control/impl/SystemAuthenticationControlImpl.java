/*
 * Reads the server's system authentication configuration and builds text scripts of authentication
 * commands. Reads go through the GET_SYSTEM_AUTHENTICATION service in three forms: a future, a
 * plain callback and a context callback. The plain callback form delegates to the context form
 * through a shared stateless adapter that passes the callback itself as the context. The
 * superclass is constructed with UPDATE_SYSTEM_AUTHENTICATION. Scripts come from a fresh
 * ScriptBuilderImpl per scriptBuilder() call; each builder method appends one command line to that
 * builder's buffer and returns the same builder, so calls can be chained.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static com.dortaria.diffusion.command.ErrorReasonException.localExceptionToErrorReason;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_SYSTEM_AUTHENTICATION;
import static com.dortaria.diffusion.command.services.definition.CommonServices.UPDATE_SYSTEM_AUTHENTICATION;
import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.java7.Functions;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SystemAuthenticationControl}.
 * <P>
 * Instances of this class should behave as if they are immutable.
 */
@Immutable
public final class SystemAuthenticationControlImpl
        extends SecurityStoreFeatureImpl
        implements SystemAuthenticationControl {

    /**
     * Looked up once in the constructor and used only by the future-returning
     * getSystemAuthentication().
     */
    private final ServiceReference<Void, SystemAuthenticationConfiguration>
            getSystemAuthentication;

    public SystemAuthenticationControlImpl(Session session,
            InternalSession internalSession) {
        // The update service definition is handed to the superclass; this class itself only issues
        // the get command.
        super(session, internalSession, UPDATE_SYSTEM_AUTHENTICATION);
        getSystemAuthentication =
            internalSession.getServiceLocator()
                .obtainService(GET_SYSTEM_AUTHENTICATION);
    }

    @Override
    public CompletableFuture<SystemAuthenticationConfiguration>
            getSystemAuthentication() {
        // The get request takes no input, so null is sent; identity passes the configuration
        // through unchanged into a dependent future of the declared type.
        return getSystemAuthentication
                .sendCommand(null)
                .thenApply(Functions.identity());
    }

    /**
     * Stateless, so one static instance is shared by every call of the plain callback form; it
     * forwards reply and error to the ConfigurationCallback that was passed in as the context.
     */
    private static final ConfigurationContextCallback<ConfigurationCallback>
            GET_SYSTEM_AUTHENTICATION_CALLBACK_ADAPTER =
                    new ConfigurationContextCallback<ConfigurationCallback>() {

                        @Override
                        public void onReply(
                                ConfigurationCallback callback,
                                SystemAuthenticationConfiguration configuration) {
                            callback.onReply(configuration);
                        }

                        @Override
                        public void onError(
                                ConfigurationCallback callback,
                                ErrorReason errorReason) {
                            callback.onError(errorReason);
                        }
                    };
    @Override
    public void getSystemAuthentication(
            ConfigurationCallback callback) {
        // The callback is null-checked here because it becomes the context, and the context form
        // checks only its own adapter argument.
        getSystemAuthentication(
                requireNonNull(callback, "callback is null"),
                GET_SYSTEM_AUTHENTICATION_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void getSystemAuthentication(
            C context,
            final ConfigurationContextCallback<C> callback) {

        requireNonNull(callback, "callback is null");

        // Unlike the future form, this method obtains the service from the session's service
        // locator on every call rather than using the field.
        final ServiceReference<Void, SystemAuthenticationConfiguration>
                getSystemAuthentication =
                        internalSession().getServiceLocator()
                            .obtainService(GET_SYSTEM_AUTHENTICATION);

        getSystemAuthentication.sendCommand(
                null,
                new ReferenceCallback<SystemAuthenticationConfiguration>() {

                    @Override
                    public void onResponse(
                            SystemAuthenticationConfiguration configuration) {
                        callback.onReply(context, configuration);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // The failure is converted with localExceptionToErrorReason, so the caller
                        // receives an ErrorReason with the same context instead of a Throwable.
                        callback.onError(
                                context,
                                localExceptionToErrorReason(t));
                    }

                });
    }

    @Override
    public ScriptBuilder scriptBuilder() {
        return new ScriptBuilderImpl();
    }

    /**
     * Each instance owns its own buffer, and every command method writes to it in place, so one
     * builder should not be shared between unrelated scripts.
     */
    @Immutable
    private static final class ScriptBuilderImpl implements ScriptBuilder {

        private final StringBuilder commands;

        private ScriptBuilderImpl() {
            // Starts empty, so the first command is written without a leading separator.
            commands = new StringBuilder("");
        }

        /**
         * Puts a newline only between commands, never before the first or after the last. For
         * example, deny then abstain gives "deny anonymous connections\nabstain anonymous
         * connections".
         */
        private void maybeAppendNewLine() {
            if (this.commands.length() > 0) {
                this.commands.append('\n');
            }
        }

        @Override
        public ScriptBuilder addPrincipal(
                String name,
                String password,
                Set<String> roles) {

            // All arguments are checked before anything is appended, so a null argument throws
            // without leaving a partial line in the script.
            final String nonNullName =
                    requireNonNull(name, "name is null");
            final String nonNullPassword =
                    requireNonNull(password, "password is null");
            final Set<String> nonNullRoles =
                    requireNonNull(roles, "roles is null");

            maybeAppendNewLine();

            commands.append("add principal ")
                    .append(quoteAndEscape(nonNullName))
                    .append(' ')
                    .append(quoteAndEscape(nonNullPassword));

            // With an empty role set the line ends after the password; with roles, a space and the
            // set written by appendSet follow.
            if (nonNullRoles.size() > 0) {
                commands.append(' ');
                appendSet(commands, nonNullRoles);
            }

            return this;
        }

        @Override
        public ScriptBuilder addPrincipal(
                String name,
                String password,
                Set<String> roles,
                String lockingPrincipal) {

            // The locking principal is checked before delegating, so a null value fails before the
            // base add principal line is written.
            final String requiredLockingPrincipal =
                    requireNonNull(lockingPrincipal, "lockingPrincipal is null");

            addPrincipal(name, password, roles);

            // The suffix lands on the same line because addPrincipal writes no trailing newline,
            // giving add principal ... locked by ... as a single command.
            commands.append(" locked by ")
                    .append(quoteAndEscape(requiredLockingPrincipal));

            return this;
        }

        @Override
        public ScriptBuilder setPassword(
                String principal,
                String password) {

            final String nonNullPrincipal =
                    requireNonNull(principal, "principal is null");
            final String nonNullPassword =
                    requireNonNull(password, "password is null");

            maybeAppendNewLine();

            commands.append("set password ")
                    .append(quoteAndEscape(nonNullPrincipal))
                    .append(' ')
                    .append(quoteAndEscape(nonNullPassword));

            return this;
        }

        @Override
        public ScriptBuilder verifyPassword(
                String principal,
                String password) {

            final String verifyPrincipal =
                    requireNonNull(principal, "principal is null");
            final String verifyPassword =
                    requireNonNull(password, "password is null");

            maybeAppendNewLine();

            commands.append("verify password ")
                    .append(quoteAndEscape(verifyPrincipal))
                    .append(' ')
                    .append(quoteAndEscape(verifyPassword));

            return this;
        }

        @Override
        public ScriptBuilder assignRoles(
                String principal,
                Set<String> roles) {

            final String rolesPrincipal =
                    requireNonNull(principal, "principal is null");
            final Set<String> rolesToSet =
                    requireNonNull(roles, "roles is null");

            maybeAppendNewLine();

            commands.append("assign roles ")
                    .append(quoteAndEscape(rolesPrincipal))
                    .append(' ');
            // Unlike addPrincipal, the set is always written, even when it is empty.
            appendSet(commands, rolesToSet);

            return this;
        }

        @Override
        public ScriptBuilder removePrincipal(String principal) {

            final String removePrincipal =
                    requireNonNull(principal, "principal is null");

            maybeAppendNewLine();

            commands.append("remove principal ")
                    .append(quoteAndEscape(removePrincipal));

            return this;
        }

        @Override
        public ScriptBuilder allowAnonymousConnections(Set<String> roles) {

            final Set<String> anonyomusRoles =
                    requireNonNull(roles, "roles is null");

            maybeAppendNewLine();

            commands.append("allow anonymous connections ");
            // The set is written even when empty, so an empty set still yields a complete allow
            // command.
            appendSet(commands, anonyomusRoles);

            return this;
        }

        @Override
        public ScriptBuilder denyAnonymousConnections() {

            maybeAppendNewLine();

            commands.append("deny anonymous connections");

            return this;
        }

        @Override
        public ScriptBuilder abstainAnonymousConnections() {

            maybeAppendNewLine();

            commands.append("abstain anonymous connections");

            return this;
        }

        @Override
        public ScriptBuilder trustClientProposedPropertyIn(
                String propertyName,
                Set<String> allowedValues) {

            final String requiredName =
                    requireNonNull(propertyName, "propertyName is null");

            final Set<String> requiredAllowedValues =
                    requireNonNull(allowedValues, "allowedValues is null");
            // An empty set is rejected up front, before the separator or any text is appended, so
            // the script is left unchanged.
            if (requiredAllowedValues.isEmpty()) {
                throw new IllegalArgumentException("No allowed values provided");
            }

            maybeAppendNewLine();

            commands.append("trust client proposed property ")
                    .append(quoteAndEscape(requiredName))
                    .append(" if value in ");
            appendSet(commands, requiredAllowedValues);

            return this;
        }

        @Override
        public ScriptBuilder trustClientProposedPropertyMatches(
                String propertyName,
                String regex) {

            final String requiredName =
                    requireNonNull(propertyName, "propertyName is null");

            final String requiredRegex =
                    requireNonNull(regex, "regex is null");

            maybeAppendNewLine();

            // The regex is passed through quoteAndEscape like any other string argument.
            commands.append("trust client proposed property ")
                    .append(quoteAndEscape(requiredName))
                    .append(" if value matches ")
                    .append(quoteAndEscape(requiredRegex));

            return this;
        }

        @Override
        public ScriptBuilder ignoreClientProposedProperty(String propertyName) {

            final String requiredName =
                    requireNonNull(propertyName, "propertyName is null");

            maybeAppendNewLine();

            commands.append("ignore client proposed property ")
                    .append(quoteAndEscape(requiredName));

            return this;
        }

        @Override
        public String script() {
            // Returns the buffer's current content without clearing it, so later calls extend the
            // same script.
            return commands.toString();
        }

        @Override
        public ScriptBuilder append(ScriptBuilder script) {

            // The separator is added before the other script is read. If this builder has content
            // and the other is empty, the result therefore ends with a newline. A null argument
            // throws at script().
            this.maybeAppendNewLine();

            this.commands.append(script.script());

            return this;
        }

        @Override
        public String toString() {
            // Gives the simple class name followed by the script text in brackets.
            return getClass().getSimpleName() +
                    " [" + commands + ']';
        }
    }

}
