/*
 * Stand-in for the publish/subscribe server: the remote server services (create, list, check and
 * remove remote server definitions). It is not the real server: it stores the definitions and
 * makes no connections to the servers they name.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.CHECK_REMOTE_SERVER;
import static com.dortaria.diffusion.command.services.definition.CommonServices.CREATE_REMOTE_SERVER;
import static com.dortaria.diffusion.command.services.definition.CommonServices.LIST_REMOTE_SERVERS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.REMOVE_REMOTE_SERVER;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.servers.CheckRemoteServerResultImpl;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.RemoteServerDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's remote server services. Definitions are kept by name; their credentials are
 * never returned. A check reports {@link ConnectionState#INACTIVE} for a stored definition, since
 * the stand-in opens no connections, and {@link ConnectionState#MISSING} for an unknown name.
 */
@ThreadSafe
final class RemoteServersServices {

    @GuardedBy("this")
    private final Map<String, RemoteServerDefinition> servers = new TreeMap<>();

    RemoteServersServices(Services services) {
        services.on(CREATE_REMOTE_SERVER, (session, definition, reply) -> {
            final List<ErrorReport> errors = validate(definition);
            if (!errors.isEmpty()) {
                reply.respond(new CreateRemoteServerResult(null, errors));
                return;
            }
            synchronized (this) {
                if (servers.containsKey(definition.getName())) {
                    throw Services.error(ErrorReasonException.REMOTE_SERVER_EXISTS,
                        "Remote server '" + definition.getName() + "' exists");
                }
                servers.put(definition.getName(), definition);
            }
            System.out.println("remote server created " + definition.getName() + " " + definition.getType());
            reply.respond(new CreateRemoteServerResult(definition, Collections.emptyList()));
        });
        services.on(LIST_REMOTE_SERVERS, (session, request, reply) -> {
            synchronized (this) {
                reply.respond(new ListRemoteServersResult(new ArrayList<>(servers.values())));
            }
        });
        services.on(CHECK_REMOTE_SERVER, (session, name, reply) -> {
            final boolean known;
            synchronized (this) {
                known = servers.containsKey(name);
            }
            reply.respond(new CheckRemoteServerResultImpl(
                known ? ConnectionState.INACTIVE : ConnectionState.MISSING, ""));
        });
        services.on(REMOVE_REMOTE_SERVER, (session, name, reply) -> {
            synchronized (this) {
                servers.remove(name);
            }
            reply.respond(null);
        });
    }

    /**
     * @return the faults of a definition: a missing URL, or an option value that is not a
     *         non-negative number
     */
    private static List<ErrorReport> validate(RemoteServerDefinition definition) {
        final List<ErrorReport> errors = new ArrayList<>();
        if (definition.getType() != RemoteServer.Type.SECONDARY_ACCEPTOR &&
            (definition.getUrls() == null || definition.getUrls().isEmpty() ||
                definition.getUrls().stream().anyMatch(String::isEmpty))) {
            errors.add(new ErrorReport("No URL for remote server '" + definition.getName() + "'", 0, 0));
        }
        final Map<RemoteServers.RemoteServer.ConnectionOption, String> options = definition.getConnectionOptions();
        if (options != null) {
            for (Map.Entry<RemoteServers.RemoteServer.ConnectionOption, String> option : options.entrySet()) {
                try {
                    if (Long.parseLong(option.getValue().trim()) < 0) {
                        throw new NumberFormatException();
                    }
                }
                catch (NumberFormatException e) {
                    errors.add(new ErrorReport(
                        "Invalid value '" + option.getValue() + "' for " + option.getKey(), 0, 0));
                }
            }
        }
        return errors;
    }
}
