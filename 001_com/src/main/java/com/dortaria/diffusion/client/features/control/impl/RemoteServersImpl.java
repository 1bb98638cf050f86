/*
 * Remote-servers feature that sends each operation as one command through service references
 * looked up once in the constructor. Creation takes only definitions produced by the builders,
 * sends them, and turns an unsuccessful result into a RemoteServerOptionsException on the returned
 * future. The older parameter-list overload builds such a definition first, using the stored
 * TopicSelectors. Listing, removal, checking and secondary-acceptor registration null-check their
 * arguments at the call site, then forward the reply.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistration;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RemoteServers}.
 */
@Immutable
public final class RemoteServersImpl extends AbstractFeature
    implements InternalRemoteServers  {
    /**
     * The create reply reports success or errors, which createRemoteServerFromDefinition inspects.
     */
    private final ServiceReference<RemoteServerDefinition, CreateRemoteServerResult> createRemoteServerService;
    private final ServiceReference<String, Void> removeRemoteServerService;
    private final ServiceReference<Void, ListRemoteServersResult> listRemoteServersService;
    private final ServiceReference<String, RemoteServers.CheckRemoteServerResult> checkRemoteServerService;
    private final ServiceReference<SecondaryAcceptorRegistration, Void> registerSecondaryAcceptorService;
    /**
     * Used only when the older overload of createRemoteServer builds a definition from separate
     * parameters.
     */
    private final TopicSelectors theTopicSelectors;

    /**
     * Constructor.
     *  @param session the session feature implements
     * @param internalSession the internal session
     * @param topicSelectors TopicSelectors to create TopicSelector instances
     */
    public RemoteServersImpl(Session session, InternalSession internalSession, TopicSelectors topicSelectors) {
        super(session, internalSession);

        // All references are resolved here, so later calls do no lookup.
        ServiceLocator services = internalSession.getServiceLocator();
        createRemoteServerService = services.obtainService(CommonServices.CREATE_REMOTE_SERVER);
        removeRemoteServerService = services.obtainService(CommonServices.REMOVE_REMOTE_SERVER);
        listRemoteServersService = services.obtainService(CommonServices.LIST_REMOTE_SERVERS);
        checkRemoteServerService = services.obtainService(CommonServices.CHECK_REMOTE_SERVER);
        registerSecondaryAcceptorService = services.obtainService(CommonServices.SECONDARY_ACCEPTOR_REGISTRATION);
        theTopicSelectors = topicSelectors;
    }

    @Override
    public CompletableFuture<RemoteServers.RemoteServer> createRemoteServer(RemoteServers.RemoteServer remoteServer) {
        // Only RemoteServerDefinition instances can be sent. Other RemoteServer implementations
        // throw IllegalArgumentException and null throws NullPointerException, both before any
        // command is sent.
        if (!(Objects.requireNonNull(remoteServer, "remoteServer is null") instanceof RemoteServerDefinition)) {
            throw new IllegalArgumentException("remoteServer instance was not created using remote server builder");
        }

        return createRemoteServerFromDefinition((RemoteServerDefinition) remoteServer);
    }

    @Override
    public CompletableFuture<RemoteServers.RemoteServer> createRemoteServer(
            String name,
            String url,
            String principal,
            Credentials credentials,
            Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions) {

        // Each call makes its own builder and applies principal, credentials and options before
        // create. The cast requires create to return a RemoteServerDefinition, or it throws
        // ClassCastException.
        DeprecatedRemoteServerBuilder builder = new DeprecatedRemoteServerBuilder(theTopicSelectors);
        return createRemoteServerFromDefinition(
            (RemoteServerDefinition) builder
                    .principal(principal)
                    .credentials(credentials)
                    .connectionOptions(connectionOptions)
                    .create(name, url)
        );
    }

    private CompletableFuture<RemoteServers.RemoteServer> createRemoteServerFromDefinition(
            RemoteServerDefinition remoteServer) {
        return createRemoteServerService
            .sendCommand(remoteServer)
            .thenCompose(result -> {
                // On success, the future completes with the server returned in the result, not the
                // definition that was sent.
                if (result.isSuccess()) {
                    return CompletableFuture.completedFuture(result.getRemoteServer());
                }
                else {
                    // A failure becomes a RemoteServerOptionsException naming the server and
                    // carrying the reported errors, delivered as exceptional completion.
                    CompletableFuture<RemoteServers.RemoteServer> future = new CompletableFuture<>();
                    future.completeExceptionally(
                        new RemoteServers.RemoteServerOptionsException(
                            "Failed to create remote server '" + remoteServer.getName() + '\'',
                            result.getErrors()));
                    return future;
                }
            });
    }

    @Override
    public CompletableFuture<List<RemoteServers.RemoteServer>> listRemoteServers() {
        // The list command takes no argument; only the server list is kept from the result.
        return listRemoteServersService
            .sendCommand(null)
            .thenApply(ListRemoteServersResult::getServers);
    }

    @Override
    public CompletableFuture<Void> removeRemoteServer(String name) {
        // A null name throws at once instead of failing the future.
        return removeRemoteServerService
            .sendCommand(Objects.requireNonNull(name, "name is null"))
            .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<RemoteServers.CheckRemoteServerResult> checkRemoteServer(String name) {
        // The check result is passed through unchanged.
        return checkRemoteServerService
            .sendCommand(Objects.requireNonNull(name, "name is null"))
            .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<Void> registerSecondaryAcceptor(String serverName, String requestId) {
        // Both arguments are null-checked, server name first, before the registration object is
        // built and sent.
        return registerSecondaryAcceptorService
            .sendCommand(new SecondaryAcceptorRegistration(
                Objects.requireNonNull(serverName, "serverName is null"), 
                Objects.requireNonNull(requestId, "requestId is null")))
            .thenApply(Functions.identity());
    }
}
