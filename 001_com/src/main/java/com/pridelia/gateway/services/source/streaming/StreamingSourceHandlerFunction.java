package com.pridelia.gateway.services.source.streaming;

import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.StreamingSourceHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.source.ServiceHandlerFunction;

import net.jcip.annotations.NotThreadSafe;

/**
 * A not thread safe function to create {@link StreamingSourceHandler streaming
 * source handlers}.
 */
@NotThreadSafe
public final class StreamingSourceHandlerFunction implements ServiceHandlerFunction {
  /**
   * The three collaborators are fixed at construction, so every handler this function creates
   * shares the same application, definition and publisher.
   */
  private final GatewayApplication gatewayApplication;
  private final ServiceDefinition serviceDefinition;
  private final Publisher publisher;

  /**
   * Constructor.
   *
   * @param gatewayApplication
   *          the {@link GatewayApplication gateway application} with which to
   *          create streaming source handlers.
   * @param serviceDefinition
   *          the {@link ServiceDefinition service definition}
   * @param publisher
   *          the {@link Publisher publisher}
   */
  public StreamingSourceHandlerFunction(
      GatewayApplication gatewayApplication,
      ServiceDefinition serviceDefinition,
      Publisher publisher) {
    this.gatewayApplication = gatewayApplication;
    this.serviceDefinition = serviceDefinition;
    this.publisher = publisher;
  }

  /**
   * Each call registers a new streaming source with the application; calling it twice yields two
   * handlers bound to the same publisher.
   */
  @Override
  public StreamingSourceHandler create(StateHandler stateHandler) throws InvalidConfigurationException {
    return gatewayApplication.addStreamingSource(
        serviceDefinition,
        publisher,
        stateHandler);
  }

}
