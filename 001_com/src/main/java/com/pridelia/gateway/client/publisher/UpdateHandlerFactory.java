/*
 * Builds one UpdateHandler for a source service, choosing the handler class, publisher and retry
 * handler from the service's update mode. The topic specification comes from the service
 * properties, and the payload converter is either the service's own or a default found by topic
 * type; the handler is told which of the two it received. Every handler built here shares this
 * factory's client and scheduled executor, while each create call makes new publishers and retry
 * handlers. In the asynchronous modes, one publisher instance is handed to both the handler and
 * its retry handler.
 */
package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.InternalPayloadConverter;
import com.pridelia.gateway.TopicUtils;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.config.model.latest.SourceFrameworkConfig;
import com.pridelia.gateway.converters.NonParameterisedConverterFactory;
import com.pridelia.gateway.framework.UpdateMode;
import com.pridelia.gateway.metrics.source.PublisherMeter;
import com.pridelia.gateway.services.source.CompleteSourceServiceProperties;
import com.pridelia.gateway.status.SourceUpdatesStatusRegister;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

/**
 * Factory for creating {@link UpdateHandler}.
 */
@Immutable
public final class UpdateHandlerFactory {
    /**
     * Passed to every handler built here and to each IncompatibleTopicExceptionHandlerImpl.
     */
    private final DiffusionClient diffusionClient;
    /**
     * Shared by all publishers and retry handlers this factory creates; it is never shut down
     * here.
     */
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * Constructor.
     *
     * @param diffusionClient {@link DiffusionClient}.
     * @param scheduledExecutorService Executor used by the created publishers and retry handlers.
     */
    public UpdateHandlerFactory(
            DiffusionClient diffusionClient,
            ScheduledExecutorService scheduledExecutorService) {
        this.diffusionClient = diffusionClient;
        this.scheduledExecutorService = scheduledExecutorService;
    }

    /**
     * Creates a {@link UpdateHandler}.
     *
     * @param sourceUpdatesStatusRegister {@link SourceUpdatesStatusRegister} for a {@link SourceAdapter}.
     * @param serviceProperties {@link CompleteSourceServiceProperties} for a {@link SourceAdapter}.
     * @param updateConversionFacade {@link UpdateConversionFacade} for a {@link SourceAdapter}.
     * @param sourceFrameworkConfig {@link SourceFrameworkConfig} for a {@link SourceAdapter}.
     * @param publisherMeter {@link PublisherMeter} for {@link UpdateHandler} metrics.
     * @return {@link UpdateHandler} built from parameters.
     */
    public UpdateHandler<?, ?> create(
            SourceUpdatesStatusRegister sourceUpdatesStatusRegister,
            CompleteSourceServiceProperties<?, ?> serviceProperties,
            UpdateConversionFacade updateConversionFacade,
            SourceFrameworkConfig sourceFrameworkConfig,
            PublisherMeter publisherMeter) {

        final UpdateMode updateMode = serviceProperties.getUpdateMode();

        // Becomes the handler's default specification, used when publish is called without
        // TopicProperties or when a predefined converter makes the TopicProperties be ignored.
        final TopicSpecification topicSpecification =
                TopicUtils.createTopicSpecification(
                        serviceProperties.getTopicType(),
                        serviceProperties.getPersistencePolicy(),
                        serviceProperties.isTimeSeries(),
                        serviceProperties.getTimeSeriesRetainedRange(),
                        serviceProperties.getTimeSeriesSubscriptionRange(),
                        serviceProperties.isPublishValuesOnly(),
                        serviceProperties.isDontRetainValue(),
                        serviceProperties.getAdditionalProperties());

        InternalPayloadConverter<?, ?> internalPayloadConverter = serviceProperties.getPayloadConverter();

        final boolean hasPredefinedConverter;

        // With no service converter, one is chosen from the topic type and hasPredefinedConverter
        // is false, so publish calls that pass TopicProperties get a converter and specification
        // from those properties. With a service converter, any TopicProperties are ignored.
        if (internalPayloadConverter == null) {
            hasPredefinedConverter = false;
            internalPayloadConverter =
                    NonParameterisedConverterFactory
                            .getConverterToConvertToDiffusionTopic(serviceProperties.getTopicType());
        } else {
            hasPredefinedConverter = true;
        }

        // Becomes the handler's retry limit. The first retry call for a future stores attempt 1
        // and each further call adds one, so with a limit of 3 the fourth retry call completes the
        // future exceptionally. With 0, the first call fails it at once.
        final int publicationRetries = sourceFrameworkConfig.getPublicationRetries();
        // Given to every retry handler, whatever the mode.
        final long retryIntervalMs = sourceFrameworkConfig.getRetryIntervalMs();

        switch (updateMode) {
            // Unlike the two asynchronous modes, the retry handler here gets no reference to the
            // publisher; it gets the executor, the incompatible-topic handler and the interval.
            case SIMPLE_SYNC:
                return new NonStreamingUpdateHandler<>(
                        diffusionClient,
                        publisherMeter,
                        topicSpecification,
                        internalPayloadConverter,
                        publicationRetries,
                        updateConversionFacade,
                        new SourceUpdateQueuesPublisher(
                                scheduledExecutorService,
                                sourceUpdatesStatusRegister),
                        new RetryHandlerImpl(
                                scheduledExecutorService,
                                new IncompatibleTopicExceptionHandlerImpl(diffusionClient),
                                retryIntervalMs),
                        hasPredefinedConverter);
            // The braces scope each mode's publisher variable. The same AsyncUpdatePublisher goes
            // to both the handler and its AsyncRetryHandler, so both publish and retry through one
            // instance.
            case SIMPLE: {
                final AsyncUpdatePublisher simpleAsyncUpdatePublisher =
                        new AsyncUpdatePublisher(sourceUpdatesStatusRegister);
                return new NonStreamingUpdateHandler<>(
                        diffusionClient,
                        publisherMeter,
                        topicSpecification,
                        internalPayloadConverter,
                        publicationRetries,
                        updateConversionFacade,
                        simpleAsyncUpdatePublisher,
                        new AsyncRetryHandler(
                                scheduledExecutorService,
                                new IncompatibleTopicExceptionHandlerImpl(diffusionClient),
                                simpleAsyncUpdatePublisher,
                                retryIntervalMs),
                        hasPredefinedConverter);
            }
            // Wired like SIMPLE, but builds a StreamingUpdateHandler and also passes the
            // delta-suppression setting from the framework config.
            case STREAMING: {
                final AsyncUpdatePublisher streamingAsyncUpdatePublisher =
                        new AsyncUpdatePublisher(sourceUpdatesStatusRegister);
                return new StreamingUpdateHandler<>(
                        diffusionClient,
                        publisherMeter,
                        topicSpecification,
                        internalPayloadConverter,
                        publicationRetries,
                        updateConversionFacade,
                        streamingAsyncUpdatePublisher,
                        new AsyncRetryHandler(
                                scheduledExecutorService,
                                new IncompatibleTopicExceptionHandlerImpl(diffusionClient),
                                streamingAsyncUpdatePublisher,
                                retryIntervalMs),
                        hasPredefinedConverter,
                        sourceFrameworkConfig.getSuppressDeltas());
            }
            // Reached only by an UpdateMode constant without a case above; a null mode throws
            // NullPointerException at the switch before any case is tried.
            default:
                throw new AssertionError("Unexpected updateMode found: " + updateMode);
        }
    }
}
