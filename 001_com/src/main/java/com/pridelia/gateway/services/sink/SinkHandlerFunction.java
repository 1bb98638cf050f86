/*
 * Postpones building a sink handler until a state handler exists. It keeps the application,
 * service definition and subscriber, and on create passes them with the given state handler to
 * gatewayApplication.addSink. It returns the handler that call builds, and any
 * InvalidConfigurationException from addSink reaches the caller unchanged.
 */
package com.pridelia.gateway.services.sink;

import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.Subscriber;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.source.ServiceHandlerFunction;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class SinkHandlerFunction implements ServiceHandlerFunction {

    private final GatewayApplication gatewayApplication;
    private final ServiceDefinition serviceDefinition;
    private final Subscriber subscriber;

    public SinkHandlerFunction(
        GatewayApplication gatewayApplication,
        ServiceDefinition serviceDefinition,
        Subscriber subscriber) {
        this.gatewayApplication = gatewayApplication;
        this.serviceDefinition = serviceDefinition;
        this.subscriber = subscriber;
    }

    @Override
    public SinkHandler<?> create(StateHandler stateHandler) throws InvalidConfigurationException {
        // Each call asks the application for a new sink; this class keeps no handler of its own.
        return gatewayApplication.addSink(
            serviceDefinition,
            subscriber,
            stateHandler
        );
    }
}
