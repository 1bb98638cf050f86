package com.dortaria.diffusion.client.features.control;

import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.ServerMetrics;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Adds server metric queries to Metrics. Each call returns a future that completes with a metrics
 * snapshot fetched from the server, either for the whole server or for measured entities scoped to
 * a session.
 */
public interface InternalMetrics extends Metrics {
  /**
   * Get the server metrics.
   * 
   * @return the metrics snapshot from the server.
   */
  CompletableFuture<ServerMetrics> getServerMetrics();

  /**
   * Get the server per-entity metrics for the given session.
   * 
   * @param sessionId the session identity.
   * 
   * @return the metrics snapshot from the server.
   */
  CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(String sessionId);

  /**
   * Get the server per-entity metrics regarding the entity for the given session.
   * 
   * @param sessionId the session identity.
   * @param entityId the entity identity
   * 
   * @return the metrics snapshot from the server.
   */
  CompletableFuture<MeasuredEntityClassMetrics> getMeasuredEntityClassMetrics(String sessionId, String entityId);

  /**
   * Adds or replaces a metric alert.
   *
   * @param name the alert name
   * @param specification the alert specification
   *
   * @return a future that completes when the server has stored the alert.
   */
  CompletableFuture<?> setMetricAlert(String name, String specification);

  /**
   * Lists the metric alerts.
   *
   * @return a future that completes with the alerts.
   */
  CompletableFuture<List<MetricAlert>> listMetricAlerts();

  /**
   * Removes a metric alert.
   *
   * @param name the alert name
   *
   * @return a future that completes when the alert is removed.
   */
  CompletableFuture<?> removeMetricAlert(String name);

  /**
   * A metric alert held by the server.
   */
  interface MetricAlert {
    /**
     * @return the alert name
     */
    String getName();

    /**
     * @return the alert specification
     */
    String getSpecification();

    /**
     * @return the principal that set the alert
     */
    String getPrincipal();
  }
}
