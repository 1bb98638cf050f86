/*
 * Client-side metrics feature that turns each call into one command on a service reference and
 * returns the reply as a CompletableFuture. The constructor looks up all twelve service references
 * from the session's service locator once, and every later call reuses them. The class keeps no
 * other state. Replies are passed through, unwrapped to their inner list, or checked for error
 * reports. Failed checks become exceptional completions. Metric queries are built through a
 * separate immutable request object that is given the get-metrics reference.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.InvalidFilterException;
import com.dortaria.diffusion.client.features.control.InternalMetrics;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Metrics}.
 *
 */
@SuppressWarnings("deprecation")
@Immutable
public final class MetricsImpl
        extends AbstractFeature
        implements InternalMetrics {
    /**
     * The put reference replies with an ErrorReportList, which putSessionMetricCollector checks.
     * List takes no argument, and remove is keyed by collector name.
     */
    private final ServiceReference<Void, SessionMetricCollectorList> listSessionMetricCollectors;
    private final ServiceReference<SessionMetricCollector, ErrorReportList> putSessionMetricCollector;
    private final ServiceReference<String, Void> removeSessionMetricCollector;

    /**
     * Unlike the session variant, put here replies with Void, so there is no error list for
     * putTopicMetricCollector to inspect.
     */
    private final ServiceReference<Void, TopicMetricCollectorList> listTopicMetricCollectors;
    private final ServiceReference<TopicMetricCollector, Void> putTopicMetricCollector;
    private final ServiceReference<String, Void> removeTopicMetricCollector;

    private final ServiceReference<Void, ServerMetrics> getServerMetrics;
    private final ServiceReference<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics;
    /**
     * The only reference not used directly by this class; it is handed to each MetricsRequestImpl
     * created by metricsRequest.
     */
    private final ServiceReference<SerializableMetricsRequest, MetricsResultImpl> getMetrics;

    /**
     * The set reply carries error reports, which setMetricAlert checks. Remove is keyed by alert
     * name.
     */
    private final ServiceReference<SetMetricAlertRequest, SetMetricAlertResult> setMetricAlert;
    private final ServiceReference<Void, ListMetricAlertsResult> listMetricAlert;
    private final ServiceReference<String, Void> removeMetricAlert;

    /**
     * Constructor.
     *
     * @param session the session feature implements
     * @param internalSession the internal session
     */
    public MetricsImpl(Session session, InternalSession internalSession) {
        // The superclass is initialised before internalSession is used to reach the service
        // locator.
        super(session, internalSession);

        // Each reference is obtained once here and never reassigned, which is what lets the class
        // be marked immutable.
        ServiceLocator services = internalSession.getServiceLocator();
        listSessionMetricCollectors = services.obtainService(CommonServices.LIST_SESSION_METRIC_COLLECTORS);
        putSessionMetricCollector = services.obtainService(CommonServices.PUT_SESSION_METRIC_COLLECTOR);
        removeSessionMetricCollector = services.obtainService(CommonServices.REMOVE_SESSION_METRIC_COLLECTOR);

        listTopicMetricCollectors = services.obtainService(CommonServices.LIST_TOPIC_METRIC_COLLECTORS);
        putTopicMetricCollector = services.obtainService(CommonServices.PUT_TOPIC_METRIC_COLLECTOR);
        removeTopicMetricCollector = services.obtainService(CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR);

        getServerMetrics = services.obtainService(CommonServices.GET_SERVER_METRICS);
        getMeasuredEntityClassMetrics = services.obtainService(CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS);
        getMetrics = services.obtainService(CommonServices.GET_METRICS);
        setMetricAlert = services.obtainService(CommonServices.SET_METRIC_ALERT);
        listMetricAlert = services.obtainService(CommonServices.LIST_METRIC_ALERTS);
        removeMetricAlert = services.obtainService(CommonServices.REMOVE_METRIC_ALERT);
    }

    @Override
    public CompletableFuture<List<SessionMetricCollector>> listSessionMetricCollectors() {
        // The list service has a Void request type, so null is sent. The reply wrapper is then
        // mapped to the collector list it holds.
        return listSessionMetricCollectors.sendCommand(null).thenApply(SessionMetricCollectorList::getCollectors);
    }

    @Override
    public CompletableFuture<?> putSessionMetricCollector(SessionMetricCollector collector) {
        return putSessionMetricCollector
            .sendCommand(collector)
            .thenCompose(result -> {
                // An empty error list means the server accepted the collector, and the caller's
                // future completes with null.
                if (result.getErrors().isEmpty()) {
                    return CompletableFuture.completedFuture(null);
                }
                else {
                    // Errors are not thrown inside the stage. A separate future is failed with
                    // InvalidFilterException carrying the reports, so callers see it as
                    // exceptional completion, for example wrapped in a CompletionException by
                    // join.
                    List<ErrorReport> errors = result.getErrors();
                    CompletableFuture<?> future = new CompletableFuture<>();
                    future.completeExceptionally(new InvalidFilterException("Session filter expression is invalid", errors));
                    return future;
                }
            });
    }

    @Override
    public CompletableFuture<?> removeSessionMetricCollector(String name) {
        // thenApply leaves an exceptional completion untouched, so a failed remove fails the
        // returned future too.
        return removeSessionMetricCollector.sendCommand(name).thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<List<TopicMetricCollector>> listTopicMetricCollectors() {
        return listTopicMetricCollectors.sendCommand(null).thenApply(TopicMetricCollectorList::getCollectors);
    }

    @Override
    public CompletableFuture<?> putTopicMetricCollector(TopicMetricCollector collector) {
        // No error inspection is possible here because the reply type is Void; only exceptional
        // completion signals failure.
        return putTopicMetricCollector.sendCommand(collector).thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<?> removeTopicMetricCollector(String name) {
        return removeTopicMetricCollector.sendCommand(name).thenApply(Functions.identity());
    }

    @Override
    public MetricsRequest metricsRequest() {
        // Each call returns a fresh request that starts with all servers and no filters. Builders
        // from separate calls share nothing but the service reference.
        return MetricsRequestImpl.create(getMetrics);
    }

    @Override
    public CompletableFuture<ServerMetrics> getServerMetrics() {
        // No argument is needed, so null is sent and the reply is returned as is.
        return getServerMetrics.sendCommand(null);
    }

    @Override
    public CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(
        String measuredEntityClassName) {
        // This overload carries only the class name; the other overload also names a server.
        MeasuredEntityClassMetricsRequest request = new MeasuredEntityClassMetricsRequest(measuredEntityClassName);
        return getMeasuredEntityClassMetrics.sendCommand(request);
    }

    @Override
    public CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(
        String measuredEntityClassName,
        String serverName) {
        MeasuredEntityClassMetricsRequest request = 
                new MeasuredEntityClassMetricsRequest(measuredEntityClassName, serverName);
            
        return getMeasuredEntityClassMetrics.sendCommand(request);
    }

    @Override
    public CompletableFuture<?> setMetricAlert(String name, String specification) {
        // Checks run before any command is sent, so a bad argument throws at the call site instead
        // of failing the future. For example, an empty name throws IllegalArgumentException. A
        // name of one space passes, because only isEmpty is tested.
        if (Objects.requireNonNull(name, "name is null").isEmpty()) {
            throw new IllegalArgumentException("Name cannot be an empty string.");
        }
        Objects.requireNonNull(specification, "specification is null");
        return setMetricAlert
            .sendCommand(new SetMetricAlertRequest(name, specification))
            .thenCompose(result -> {
                // The same success rule as putSessionMetricCollector applies: an empty error list
                // completes with null.
                if (result.getErrors().isEmpty()) {
                    return CompletableFuture.completedFuture(null);
                }
                else {
                    List<ErrorReport> errors = result.getErrors();
                    CompletableFuture<?> future = new CompletableFuture<>();
                    // Any reported error fails the future with InvalidFilterException holding all
                    // the reports.
                    future.completeExceptionally(new InvalidFilterException("Metric alert specification is invalid", errors));
                    return future;
                }
            });
    }

    @Override
    public CompletableFuture<List<MetricAlert>> listMetricAlerts() {
        // Only the alert list is kept from the reply object.
        return listMetricAlert.sendCommand(null)
                              .thenApply(ListMetricAlertsResult::getAlerts);
    }

    @Override
    public CompletableFuture<?> removeMetricAlert(String name) {
        // A failed remove propagates unchanged through thenApply.
        return removeMetricAlert.sendCommand(name)
                                .thenApply(Functions.identity());
    }
}
