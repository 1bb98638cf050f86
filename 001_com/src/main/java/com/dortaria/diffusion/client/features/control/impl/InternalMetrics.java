package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.ServerMetrics;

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

}
