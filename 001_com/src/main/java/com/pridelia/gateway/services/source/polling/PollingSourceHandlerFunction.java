/*
 * Defers creation of a polling source handler until a state handler exists. The application,
 * service definition and publisher are captured at construction, and each create call passes them,
 * with the given state handler, to the gateway application's addPollingSource and returns the
 * handler it registers.
 */
package com.pridelia.gateway.services.source.polling;

import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.PollingSourceHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.source.ServiceHandlerFunction;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class PollingSourceHandlerFunction implements ServiceHandlerFunction {

  private final GatewayApplication gatewayApplication;
  private final ServiceDefinition serviceDefinition;
  private final Publisher publisher;

  public PollingSourceHandlerFunction(
      GatewayApplication gatewayApplication,
      ServiceDefinition serviceDefinition,
      Publisher publisher
  ) {
    this.gatewayApplication = gatewayApplication;
    this.serviceDefinition = serviceDefinition;
    this.publisher = publisher;
  }

  @Override
  public PollingSourceHandler create(StateHandler stateHandler) throws InvalidConfigurationException {
    // Each call registers with the application again and nothing is cached here, so the caller
    // must keep the returned handler itself.
    return gatewayApplication.addPollingSource(
        serviceDefinition,
        publisher,
        stateHandler
    );
  }
}
