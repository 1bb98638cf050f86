package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.ScriptException;
import com.dortaria.diffusion.client.features.control.clients.SecurityStoreFeature;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Permission;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Base of the features that update a security store with scripts. Also holds the helpers the
 * script builders use to quote values.
 */
@Immutable
public abstract class SecurityStoreFeatureImpl extends AbstractFeature implements SecurityStoreFeature {

    private final ServiceReference<SecurityCommandScript, ErrorReportList> updateService;

    /**
     * Constructor.
     *
     * @param session the session
     * @param internalSession the internal session
     * @param updateDefinition the service that applies scripts to the store
     */
    protected SecurityStoreFeatureImpl(
        Session session,
        InternalSession internalSession,
        ServiceDefinition<SecurityCommandScript, ErrorReportList> updateDefinition) {
        super(session, internalSession);
        // The service is obtained once here and reused by every updateStore call on this feature.
        updateService = internalSession.getServiceLocator().obtainService(updateDefinition);
    }

    @Override
    public final CompletableFuture<?> updateStore(String commandScript) {
        // A null script throws NullPointerException at once, before any command is sent.
        final String script = Objects.requireNonNull(commandScript, "commandScript is null");
        // Script errors arrive in a normal reply, so the sent command succeeding does not mean the
        // script was applied.
        return updateService.sendCommand(new SecurityCommandScript(script))
            .thenCompose(result -> {
                // Script errors come back in a normal reply; they fail the future here.
                final CompletableFuture<Object> future = new CompletableFuture<>();
                // An empty error list means success. The future then completes with null, so
                // callers learn only that the script was applied.
                if (result.getErrors().isEmpty()) {
                    future.complete(null);
                }
                else {
                    // Any reported error fails the whole future, and the ScriptException carries
                    // every error in the list.
                    future.completeExceptionally(new ScriptException("Invalid script", result.getErrors()));
                }
                return future;
            });
    }

    /**
     * Quotes a value for a script: wraps it in double quotes and escapes quotes and backslashes.
     *
     * @param value the value
     * @return the quoted value
     */
    protected static String quoteAndEscape(String value) {
        // The capacity is the length plus two for the quotes, and each escape grows the builder
        // past it. For example, a"b becomes "a\"b", which is six characters.
        final StringBuilder result = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            // Only quote and backslash are escaped. Every other character, including newlines, is
            // copied unchanged.
            if (c == '"' || c == '\\') {
                result.append('\\');
            }
            result.append(c);
        }
        return result.append('"').toString();
    }

    /**
     * Appends a set of values to a script as {@code [ "a" "b" ]}.
     *
     * @param commands the script
     * @param values the values
     */
    protected static void appendSet(StringBuilder commands, Collection<String> values) {
        commands.append('[');
        boolean first = true;
        for (String value : values) {
            // The separator goes before every value but the first. An empty collection gives [],
            // and a then b gives ["a", "b"].
            if (!first) {
                commands.append(", ");
            }
            first = false;
            commands.append(quoteAndEscape(value));
        }
        commands.append(']');
    }

    /**
     * Appends a set of permissions to a script as {@code [ NAME, NAME ]}.
     *
     * @param commands the script
     * @param permissions the permissions
     */
    protected static void appendPermissions(StringBuilder commands, Collection<? extends Permission> permissions) {
        commands.append('[');
        boolean first = true;
        for (Permission permission : permissions) {
            if (!first) {
                commands.append(", ");
            }
            first = false;
            // Each permission is written in its string form without quotes, unlike the values
            // written by appendSet.
            commands.append(permission);
        }
        commands.append(']');
    }
}
