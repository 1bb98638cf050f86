/*
 * Builds each REST polling source handler around the service's invoker and chooses how values
 * reach the publisher. A CustomPublisher is wrapped together with the invoker's base URL and path;
 * any other publisher gets a plain delegate. The factory holds no fields, so one instance can
 * build handlers for every service.
 */
package com.pridelia.gateway.adapter.rest.handler.impl;

import com.pridelia.gateway.adapter.rest.handler.HandlerDefinition;
import com.pridelia.gateway.adapter.rest.handler.PublisherDelegate;
import com.pridelia.gateway.adapter.rest.handler.RestPollingSourceHandler;
import com.pridelia.gateway.adapter.rest.handler.RestPollingSourceHandlerFactory;
import com.pridelia.gateway.adapter.rest.handler.RestUpdateContext;
import com.pridelia.gateway.adapter.rest.invoker.RestInvoker;
import com.pridelia.gateway.adapter.rest.invoker.RestInvokerDefinition;
import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.StateHandler;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

/**
 * Creates the polling source handlers of REST services.
 */
@Immutable
public final class RestPollingSourceHandlerFactoryImpl implements RestPollingSourceHandlerFactory {

    /**
     * Constructor.
     */
    public RestPollingSourceHandlerFactoryImpl() {
        // No state
    }

    /**
     * The cast is unchecked because of generic erasure; a custom publisher's context type is taken
     * to be RestUpdateContext.
     */
    @Override
    @SuppressWarnings("unchecked")
    public RestPollingSourceHandler createPollingSourceHandler(
        MeterRegistry meterRegistry,
        HandlerDefinition handlerDefinition,
        Publisher publisher,
        StateHandler stateHandler,
        RestInvoker restInvoker,
        ScheduledExecutorService executor) {

        // Base URL and path are read from the invoker's definition once, when the handler is
        // built.
        final RestInvokerDefinition invokerDefinition = restInvoker.getDefinition();
        // A custom publisher configured for the service receives the REST context with each value.
        final PublisherDelegate publisherDelegate = publisher instanceof CustomPublisher ?
            new PublisherDelegate.CustomPublisherDelegate(
                (CustomPublisher<Object, RestUpdateContext>) publisher,
                invokerDefinition.getBaseUrl(),
                invokerDefinition.getPath()) :
            new PublisherDelegate.DefaultPublisherDelegate(publisher);

        // The handler keeps this executor to schedule a delayed resume after an HTTP 429.
        return new RestPollingSourceHandlerImpl(
            meterRegistry,
            handlerDefinition,
            publisherDelegate,
            stateHandler,
            restInvoker,
            executor);
    }
}
