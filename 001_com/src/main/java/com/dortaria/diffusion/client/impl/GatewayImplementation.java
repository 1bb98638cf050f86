/*
 * Creates the objects that DiffusionGateway asks its implementation for: session factories for
 * gateway sessions, and the status items, operations, service types and services a gateway
 * describes itself with. The session factory is taken from the public Diffusion entry point and
 * set to the gateway connection type, with the gateway type and id as session properties. The
 * other methods pass their arguments straight to the matching value class.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.command.commands.gateway.operations.GatewayOperation;
import com.dortaria.diffusion.command.commands.gateway.operations.GatewayOperationDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceDetail;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceId;
import com.dortaria.diffusion.command.commands.gateway.services.GatewayServiceType;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItem;
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.GatewayService;

import java.time.Instant;

import net.jcip.annotations.Immutable;

/**
 * The implementation that {@link DiffusionGateway} loads by name. Its session factories open
 * sessions of the gateway connection type, which receive gateway requests, proposing the gateway
 * type and id as session properties.
 */
@Immutable
public final class GatewayImplementation implements DiffusionGateway.Implementation {

    @Override
    public SessionFactory newSessionFactory(String gatewayType, String gatewayId) {
        // The cast needs Diffusion.sessions() to return an ExtendedSessionFactory, the type that
        // offers requestedConnectionType, or it throws ClassCastException.
        return ((ExtendedSessionFactory) Diffusion.sessions())
            .requestedConnectionType(InternalConnectionType.WEBSOCKET_JAVA_GATEWAY_CLIENT)
            .property(Session.GATEWAY_TYPE, gatewayType)
            .property(Session.GATEWAY_ID, gatewayId);
    }

    @Override
    public Gateway.StatusItem newStatusItem(
        Gateway.StatusItem.Level level,
        Instant timestamp,
        String title,
        String description) {
        // The timestamp is the caller's, not read from a clock here.
        return new GatewayStatusItem(level, timestamp, title, description);
    }

    @Override
    public Gateway.Operation newOperation(String name, String summary) {
        return new GatewayOperation(name, summary);
    }

    @Override
    public Gateway.OperationDetail newOperationDetail(String description, String inputSchema, String outputSchema) {
        return new GatewayOperationDetail(description, inputSchema, outputSchema);
    }

    @Override
    public Gateway.ServiceType newServiceType(String name, String description, String schema, boolean sharedConfig) {
        return new GatewayServiceType(name, description, schema, sharedConfig);
    }

    /**
     * The request stream goes to the service itself, not into its detail.
     */
    @Override
    public Gateway.Service newService(
        String type,
        String name,
        String description,
        String configuration,
        Gateway.RequestStream stream) {
        // Type and name together form the service id; description and configuration travel in the
        // detail beside it.
        return new GatewayService(
            new GatewayServiceDetail(new GatewayServiceId(type, name), description, configuration), stream);
    }
}
