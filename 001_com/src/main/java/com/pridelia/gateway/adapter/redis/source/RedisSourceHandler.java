/*
 * Runs a Redis source service: it connects with retries, checks the server, then builds a
 * RedisSubscriber on that connection, and tears both down on stop. Pause disposes the subscriber
 * but keeps its topic paths, which the next subscriber receives in start; only a pause for an
 * application error also closes the connection. A listener on each connection reacts to an
 * unexpected drop by closing, reporting RED, reconnecting and reporting GREEN. Fields change from
 * lifecycle calls and connection callbacks without any locking.
 */
package com.pridelia.gateway.adapter.redis.source;

import com.pridelia.gateway.adapter.redis.RedisConnector;
import com.pridelia.gateway.adapter.redis.metrics.AdapterMetricsService;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.StreamingSourceHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import io.lettuce.core.RedisChannelHandler;
import io.lettuce.core.RedisConnectionStateListener;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A source handler that delegates to a RedisSubscriber.
 */
@NotThreadSafe
public class RedisSourceHandler implements StreamingSourceHandler {
  private static final Logger LOG = LoggerFactory.getLogger(RedisSourceHandler.class);

  // Framework & library integration
  private final ScheduledExecutorService executorService;
  private final String serviceName;
  private final RedisURI redisURI;
  private final RedisProvider redisProvider;
  private final StateHandler stateHandler;

  // Subservice configuration
  private final RedisSubscriber.Config subscriberConfig;

  // Connection and subservice lifecycle
  private final Reconnector reconnector = new Reconnector();
  /**
   * Seconds are converted and truncated to whole milliseconds, so 2.5 becomes 2500 and 0.0015
   * becomes 1.
   */
  private final int redisReconnectionIntervalMs;
  private RedisConnector redisConnector;
  private StatefulRedisConnection<String, String> connection;
  private RedisSubscriber redisSubscriber;
  /**
   * Empty until the first pause, so the first subscriber start is given no prior topics.
   */
  private Set<String> priorTopicPaths = Collections.emptySet();

  public RedisSourceHandler(PublisherDelegate publisher,
                            RedisURI redisURI,
                            RedisProvider redisProvider,
                            ScheduledExecutorService executorService,
                            StateHandler stateHandler,
                            AdapterMetricsService metricsService,
                            String keyPattern,
                            int redisBatchSize,
                            int batchTimeout,
                            Character keyDelimiter,
                            String topicPathPrefix,
                            String serviceName,
                            double redisReconnectionIntervalSeconds) {
    this.executorService = executorService;
    this.serviceName = serviceName;
    this.redisURI = redisURI;
    this.redisProvider = redisProvider;
    this.stateHandler = stateHandler;
    redisReconnectionIntervalMs = (int) (redisReconnectionIntervalSeconds * 1000);
    this.subscriberConfig = new RedisSubscriber.Config(
        publisher,
        redisProvider,
        redisURI,
        keyPattern,
        executorService,
        redisBatchSize,
        batchTimeout,
        keyDelimiter,
        metricsService,
        topicPathPrefix);
  }

  /**
   * True only while a connection exists and is still open; false before the first connection
   * completes and after it is closed.
   */
  boolean hasConnection() {
    return this.connection != null && this.connection.isOpen();
  }

  @Override
  public CompletableFuture<?> start() {
    LOG.info("Starting, serviceName={}, redisURI={}", serviceName, redisURI);
    // The connection field is only assigned inside the connect future's callback, so the server
    // check and the subscriber must be chained after that future instead of running directly.
    return attemptConnectionWithRetries()
        .thenRun(() -> redisProvider.checkServerRequirements(connection))
        .thenRun(this::makeSubscriber);
  }

  @Override
  public CompletableFuture<?> stop() {
    LOG.info("Stopping, serviceName={}, redisURI={}", serviceName, redisURI);
    disposeSubscriber();
    disconnect();
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletableFuture<?> pause(ServiceHandler.PauseReason reason) {
    LOG.debug("Pausing, serviceName={}, redisURI={}", serviceName, redisURI);
    // Captured before disposal so the subscriber that resume builds receives the paths this one
    // published.
    priorTopicPaths = redisSubscriber.getTopicPaths();
    disposeSubscriber();
    // For any other pause reason the connection stays open and is reused by the subscriber that
    // resume builds.
    if (reason == ServiceHandler.PauseReason.APPLICATION_ERROR) disconnect();
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public CompletableFuture<?> resume(ServiceHandler.ResumeReason reason) {
    LOG.debug("Resuming, serviceName={}, redisURI={}", serviceName, redisURI);
    makeSubscriber();
    return CompletableFuture.completedFuture(null);
  }

  private void makeSubscriber() {
    // Each call builds a fresh subscriber on whatever connection is current at that moment.
    redisSubscriber = RedisSubscriber.build(subscriberConfig, connection);
    redisSubscriber.start(priorTopicPaths);
  }

  private void disposeSubscriber() {
    // Null until start has built a subscriber, so stop can run before one ever existed.
    if (redisSubscriber != null) redisSubscriber.stop();
  }

  private CompletableFuture<Void> attemptConnectionWithRetries() {
    // A new connector per attempt lets disconnect shut down the one that produced the current
    // connection.
    redisConnector = RedisConnector.create(redisURI, redisProvider, executorService, redisReconnectionIntervalMs);
    return redisConnector.attemptConnectWithRetries()
        .thenAccept(newConnection -> {
          LOG.info("Connected to {}", redisURI);
          // Adding the listener to every new connection is what lets a later drop start another
          // reconnection cycle.
          newConnection.addListener(reconnector);
          this.connection = newConnection;
        });
  }

  private void disconnect() {
    if (this.connection != null) {
      // The listener is removed before closing so that a deliberate close does not start a
      // reconnection.
      this.connection.removeListener(reconnector);
      this.connection.close();
      LOG.info("Disconnected from {}", redisURI);
    }
    if (redisConnector != null) {
      redisConnector.shutdown();
    }
  }

  class Reconnector implements RedisConnectionStateListener {

    @Override
    public void onRedisDisconnected(RedisChannelHandler<?, ?> lostConnection) {
      // A handle that is already closed was closed here on purpose rather than lost, so no
      // reconnection follows.
      if (lostConnection.isClosed()) return;
      LOG.info("Detected disconnection by {}, attempting background reconnection.", redisURI);
      disconnect();
      // The RED report's pause disposes the subscriber and disconnects, so the connection is
      // replaced only after it; GREEN then resumes with a subscriber on the new connection.
      stateHandler.reportStatus(StateHandler.Status.RED, "Redis Disconnected", "Connection to " + redisURI + " lost")
          .thenCompose(state -> attemptConnectionWithRetries())
          .thenApply(cnx ->
              stateHandler.reportStatus(StateHandler.Status.GREEN, "Redis Reconnected", "Connection " + redisURI + " replaced")
          );
    }
  }

  @Override
  public SourceHandler.SourceServiceProperties getSourceServiceProperties() throws InvalidConfigurationException {
    // No custom source service properties are set; the builder's defaults are used.
    return DiffusionGatewayFramework.newSourceServicePropertiesBuilder().build();
  }
}
