/*
 * Runs one REST call per poll and publishes the response to the handler's topic. A failed call is
 * sorted by status code into a metric and a state report, and for a 429 into a pause with an
 * optional scheduled resume. Three atomics hold the state shared between polls, the framework's
 * pause and resume calls and the scheduled retry. The paused flag gates every poll, the last
 * reported status suppresses repeated reports, and the retry future lets resume and stop cancel a
 * pending resume.
 */
package com.pridelia.gateway.adapter.rest.handler.impl;

import com.pridelia.gateway.adapter.rest.content.ContentHolder;
import com.pridelia.gateway.adapter.rest.handler.HandlerDefinition;
import com.pridelia.gateway.adapter.rest.handler.PublisherDelegate;
import com.pridelia.gateway.adapter.rest.handler.RestPollingSourceHandler;
import com.pridelia.gateway.adapter.rest.invoker.RestInvoker;
import com.pridelia.gateway.adapter.rest.invoker.RestInvokerException;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.Util;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls a REST API endpoint and publishes each response to the service's topic.
 * <p>
 * Failures are reported through the {@link StateHandler}: an unreachable endpoint or an
 * unsuccessful status is reported AMBER and polling goes on; HTTP 429 (too many requests) is
 * reported RED, which pauses the service, and, if a retry interval is configured, GREEN after
 * that interval, which resumes it.
 */
@ThreadSafe
final class RestPollingSourceHandlerImpl implements RestPollingSourceHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RestPollingSourceHandlerImpl.class);

    /**
     * The status that pauses the service instead of producing an AMBER report.
     */
    static final int TOO_MANY_REQUESTS = 429;
    /**
     * Counter name, tagged with the service name and a status of 2xx, the numeric code, or
     * unreachable.
     */
    static final String RESPONSES_TOTAL = "gateway.rest.response.total";
    private static final String TAG_KEY_STATUS = "status";

    private final MeterRegistry meterRegistry;
    private final HandlerDefinition handlerDefinition;
    private final PublisherDelegate publisherDelegate;
    private final StateHandler stateHandler;
    private final RestInvoker restInvoker;
    private final ScheduledExecutorService executor;
    private final String serviceName;
    /**
     * Base URL and path joined as they are, with no separator added; used only in log and report
     * texts.
     */
    private final String url;

    /**
     * Set from a 429 answer, or a pause by the framework, until the service resumes; polls in
     * between call nothing.
     */
    private final AtomicBoolean paused = new AtomicBoolean();
    /**
     * The status last reported, so a status is reported once when it changes rather than on
     * every poll.
     */
    private final AtomicReference<StateHandler.Status> reportedStatus = new AtomicReference<>();
    /**
     * The pending resume scheduled after a 429, held so that resume and stop can cancel it.
     */
    private final AtomicReference<Future<?>> retryTask = new AtomicReference<>();

    RestPollingSourceHandlerImpl(
        MeterRegistry meterRegistry,
        HandlerDefinition handlerDefinition,
        PublisherDelegate publisherDelegate,
        StateHandler stateHandler,
        RestInvoker restInvoker,
        ScheduledExecutorService executor) {
        this.meterRegistry = meterRegistry;
        this.handlerDefinition = handlerDefinition;
        this.publisherDelegate = publisherDelegate;
        this.stateHandler = stateHandler;
        this.restInvoker = restInvoker;
        this.executor = executor;
        this.serviceName = handlerDefinition.getServiceDefinition().getServiceName();
        this.url = restInvoker.getDefinition().getBaseUrl() + restInvoker.getDefinition().getPath();
    }

    @Override
    public SourceServiceProperties getSourceServiceProperties() {
        return handlerDefinition.getServiceProperties();
    }

    @Override
    public CompletableFuture<?> poll() {
        // A paused poll still completes normally, so the caller sees success while the endpoint is
        // not called.
        if (paused.get()) {
            LOG.debug("Service '{}' is paused, not calling {}", serviceName, url);
            return CompletableFuture.completedFuture(null);
        }
        // handle turns either outcome into a further future, either the publish or the failure's
        // outcome. thenCompose with identity flattens it, so the returned future completes only
        // when that inner future does.
        return restInvoker.invoke()
            .handle((content, ex) -> ex == null ? publish(content) : handleFailure(ex))
            .thenCompose(Function.identity());
    }

    @Override
    public CompletableFuture<?> pause(PauseReason reason) {
        LOG.debug("Pausing service '{}', reason {}", serviceName, reason);
        // Only the flag is set; a poll already in flight still finishes and may publish.
        paused.set(true);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<?> resume(ResumeReason reason) {
        LOG.debug("Resuming service '{}', reason {}", serviceName, reason);
        // A pending scheduled resume is dropped because the service is being resumed now.
        cancelRetryTask();
        paused.set(false);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<?> stop() {
        // Only a pending retry is cancelled; the executor is not shut down here.
        cancelRetryTask();
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> publish(ContentHolder<Object> content) {
        // Every successful invoke is counted as 2xx, even if publishing then fails.
        countResponse("2xx");
        LOG.trace("Publishing {} from {} to '{}'", content, url, handlerDefinition.getTopicPath());
        try {
            // GREEN is reported only once publishing completes, and through report it is sent only
            // when the previous status differed.
            return publisherDelegate.publish(handlerDefinition.getTopicPath(), content.getContent())
                .thenRun(() -> report(StateHandler.Status.GREEN, "REST API polled", "Published response of " + url));
        }
        catch (PayloadConversionException ex) {
            // Fails the poll: the framework pauses a service whose responses cannot be published.
            LOG.error("Failed to convert response of {} for topic '{}'", url, handlerDefinition.getTopicPath(), ex);
            return Util.getCfWithException(ex);
        }
    }

    private CompletableFuture<Void> handleFailure(Throwable failure) {
        // A failure from the invoker's future can arrive wrapped in CompletionException or
        // ExecutionException; one level is unwrapped to reach the RestInvokerException.
        final Throwable ex = failure instanceof CompletionException || failure instanceof ExecutionException ?
            failure.getCause() :
            failure;
        // Anything other than a REST error fails the poll unchanged.
        if (!(ex instanceof RestInvokerException)) {
            return Util.getCfWithException(ex);
        }
        final int statusCode = ((RestInvokerException) ex).getStatusCode();
        // Example: 429 counts under status 429 and pauses; 503 counts under 503 and reports AMBER
        // with the exception message; an unreachable endpoint counts under unreachable and reports
        // AMBER.
        if (statusCode == TOO_MANY_REQUESTS) {
            countResponse(String.valueOf(statusCode));
            pauseForTooManyRequests();
        }
        else if (statusCode == RestInvokerException.UNREACHABLE) {
            countResponse("unreachable");
            LOG.warn("Service '{}': {}", serviceName, ex.getMessage());
            report(StateHandler.Status.AMBER, "REST API unreachable", ex.getMessage());
        }
        else {
            countResponse(String.valueOf(statusCode));
            LOG.warn("Service '{}': {}", serviceName, ex.getMessage());
            report(StateHandler.Status.AMBER, "REST API error", ex.getMessage());
        }
        // REST errors leave the poll successful, so polling goes on and the state report alone
        // carries the failure.
        return CompletableFuture.completedFuture(null);
    }

    private void pauseForTooManyRequests() {
        // Only the call that flips the flag from false reports RED and schedules a retry. A 429
        // from a poll already in flight, or one arriving while the framework has paused the
        // service, changes nothing.
        if (!paused.compareAndSet(false, true)) {
            return;
        }
        final Integer retryIntervalInMinutes = handlerDefinition.getRetryIntervalInMinutes();
        LOG.warn("Service '{}': too many requests (HTTP 429) from {}, pausing; retry interval {} minutes",
            serviceName, url, retryIntervalInMinutes);
        // RED makes the framework pause the service; polling stops until it resumes.
        report(
            StateHandler.Status.RED,
            "Too many requests",
            "HTTP status 429 from " + url + (retryIntervalInMinutes == null ?
                "; the service stays paused until it is resumed" :
                "; the service resumes in " + retryIntervalInMinutes + " minutes"));
        if (retryIntervalInMinutes != null) {
            // Example: an interval of 5 schedules a single resume five minutes from now on the
            // shared executor.
            retryTask.set(executor.schedule(this::resumeAfterRetryInterval, retryIntervalInMinutes, TimeUnit.MINUTES));
        }
    }

    private void resumeAfterRetryInterval() {
        LOG.info("Service '{}': retry interval passed, resuming", serviceName);
        // The flag is cleared before GREEN is reported, so polls already run again when the
        // framework acts on GREEN.
        paused.set(false);
        // GREEN after RED makes the framework resume the service.
        report(StateHandler.Status.GREEN, "Retry interval passed", "Resuming calls to " + url);
    }

    private void report(StateHandler.Status status, String title, String description) {
        // The swap is atomic, so two concurrent reports of one status send it once. RED is sent
        // even when RED was the last status; other statuses are sent only on a change. For
        // example, AMBER then AMBER sends one report, while RED then GREEN sends both.
        final StateHandler.Status previous = reportedStatus.getAndSet(status);
        if (status == StateHandler.Status.RED || previous != status) {
            stateHandler.reportStatus(status, title, description);
        }
    }

    private void cancelRetryTask() {
        final Future<?> task = retryTask.getAndSet(null);
        if (task != null) {
            // Not interrupted: the task may be the one resuming the service right now.
            task.cancel(false);
        }
    }

    private void countResponse(String status) {
        // A null registry turns metrics off for this handler.
        if (meterRegistry != null) {
            meterRegistry.counter(
                RESPONSES_TOTAL,
                GatewayMeterRegistry.appendTags(
                    GatewayMeterRegistry.getServiceNameTag(serviceName), TAG_KEY_STATUS, status))
                .increment();
        }
    }

    @Override
    public String toString() {
        // Names the service, invoker and topic for log lines.
        return "RestPollingSourceHandler{service='" + serviceName + "', invoker=" + restInvoker
            + ", topic='" + handlerDefinition.getTopicPath() + "'}";
    }
}
