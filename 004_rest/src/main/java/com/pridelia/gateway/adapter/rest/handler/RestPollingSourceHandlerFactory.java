package com.pridelia.gateway.adapter.rest.handler;

import com.pridelia.gateway.adapter.rest.invoker.RestInvoker;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.StateHandler;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Factory for {@link RestPollingSourceHandler} instances.
 *
 */
public interface RestPollingSourceHandlerFactory {

    /**
     * Create a REST polling source handler implementation.
     *
     * @param meterRegistry The meter registry
     * @param handlerDefinition The handler definition
     * @param publisher The {@link Publisher}
     * @param stateHandler The {@link StateHandler}
     * @param restInvoker The {@link RestInvoker}
     * @param executor The {@link ScheduledExecutorService}
     * @return A {@link RestPollingSourceHandler}
     */
    RestPollingSourceHandler createPollingSourceHandler(MeterRegistry meterRegistry,
                                                        HandlerDefinition handlerDefinition,
                                                        Publisher publisher,
                                                        StateHandler stateHandler,
                                                        RestInvoker restInvoker,
                                                        ScheduledExecutorService executor);

}
