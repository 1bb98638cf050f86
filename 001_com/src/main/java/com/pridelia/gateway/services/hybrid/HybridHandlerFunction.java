/*
 * Adapts the gateway application's hybrid registration to the ServiceHandlerFunction contract. The
 * application, service definition, publisher and subscriber are captured once at construction, and
 * each create call hands them, together with the state handler it receives, to addHybrid. The
 * hybrid handler that addHybrid returns is passed straight back, and an
 * InvalidConfigurationException from it propagates unchanged.
 */
package com.pridelia.gateway.services.hybrid;

import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.HybridHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.Subscriber;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.source.ServiceHandlerFunction;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class HybridHandlerFunction implements ServiceHandlerFunction {

    private final GatewayApplication gatewayApplication;
    private final ServiceDefinition serviceDefinition;
    private final Publisher publisher;
    private final Subscriber subscriber;

    public HybridHandlerFunction(
        GatewayApplication gatewayApplication,
        ServiceDefinition serviceDefinition,
        Publisher publisher,
        Subscriber subscriber
    )  {
        this.gatewayApplication = gatewayApplication;
        this.serviceDefinition = serviceDefinition;
        this.publisher = publisher;
        this.subscriber = subscriber;
    }

    @Override
    public HybridHandler<?> create(StateHandler stateHandler) throws InvalidConfigurationException {
        // Every call invokes addHybrid again with the same captured definition, publisher and
        // subscriber; only the state handler can differ between calls.
        return gatewayApplication.addHybrid(serviceDefinition, publisher, subscriber, stateHandler);
    }
}
