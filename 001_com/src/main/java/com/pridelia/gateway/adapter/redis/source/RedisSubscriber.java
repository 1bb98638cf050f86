/*
 * Mirrors a Redis keyspace into published topics over one connection. Construction opens a
 * separate client that listens for keyspace notifications matching the key pattern and queues
 * them. start, on the shared executor, scans the keys, folds in events queued during the scan,
 * publishes every value, hands the previous subscriber's topic paths to the replicator's
 * stale-topic purge, and only then starts the event loop, which applies later events in batches of
 * up to redisBatchSize to the same keyspace snapshot. stop shuts the loop, its dedicated thread,
 * the notification connector and its client.
 */
package com.pridelia.gateway.adapter.redis.source;

import com.pridelia.gateway.adapter.redis.metrics.AdapterMetricsService;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * stop shuts the event thread down for good, so the handler builds a new instance with build
 * rather than restarting an old one.
 */
public interface RedisSubscriber {
  void start(Set<String> priorTopics);
  void stop();
  Set<String> getTopicPaths();

  static RedisSubscriber build(Config subscriberConfig, StatefulRedisConnection<String, String> redisConnection) {
    return new RedisSubscriberImpl(
        redisConnection,
        subscriberConfig
    );
  }

  @Immutable
  final class Config {
    private final PublisherDelegate publisher;
    private final RedisProvider redisProvider;
    private final RedisURI redisURI;
    private final String keyPattern;
    private final ScheduledExecutorService executorService;
    /**
     * Serves both as the scan batch size and as the largest batch of events handed to
     * processBatch.
     */
    private final int redisBatchSize;
    private final int batchTimeout;
    private final Character keyDelimiter;
    private final AdapterMetricsService metricsService;
    private final String topicPathPrefix;

    public Config(PublisherDelegate publisher,
                  RedisProvider redisProvider,
                  RedisURI redisURI,
                  String keyPattern,
                  ScheduledExecutorService executorService,
                  int redisBatchSize,
                  int batchTimeout, Character keyDelimiter,
                  AdapterMetricsService metricsService,
                  String topicPathPrefix) {
      this.publisher = publisher;
      this.redisProvider = redisProvider;
      this.redisURI = redisURI;
      this.keyPattern = keyPattern;
      this.executorService = executorService;
      this.redisBatchSize = redisBatchSize;
      this.batchTimeout = batchTimeout;
      this.keyDelimiter = keyDelimiter;
      this.metricsService = metricsService;
      this.topicPathPrefix = topicPathPrefix;
    }
  }

  @NotThreadSafe
  class RedisSubscriberImpl implements RedisSubscriber {
    private static final Logger LOG = LoggerFactory.getLogger(RedisSubscriber.class);
    private final StatefulRedisConnection<String, String> redisConnection;
    private final RedisClient keyspaceClient;
    /**
     * Unbounded, so notifications can pile up here during the initial scan without ever blocking
     * the notification connector.
     */
    private final BlockingQueue<KeyspaceEvent> keySpaceEventQueue = new LinkedBlockingQueue<>();
    private final KeyspaceEventConnector keyspaceEventConnector;
    private final RedisToPublisherReplicator valueReplicator;
    private final QueueEventProcessor<KeyspaceEvent> queueEventProcessor;
    /**
     * The event loop holds its thread until stopped, so it runs on a thread of its own: on the
     * shared pool it would starve the scans and reconnections of services added later.
     */
    private final ExecutorService eventExecutor = Executors.newSingleThreadExecutor(task -> {
      final Thread thread = new Thread(task, "redis-keyspace-events");
      thread.setDaemon(true);
      return thread;
    });
    private final Config subscriberConfig;
    private Keyspace keyspace;

    public RedisSubscriberImpl(StatefulRedisConnection<String, String> redisConnection,
                               Config subscriberConfig) {
      this.redisConnection = redisConnection;
      this.subscriberConfig = subscriberConfig;
      // A second client, apart from the connection used for reads, carries the keyspace
      // notifications; because the connector is built here, events can start queuing before start
      // runs.
      this.keyspaceClient = subscriberConfig.redisProvider.from(subscriberConfig.redisURI);
      this.keyspaceEventConnector = subscriberConfig.redisProvider.buildKeyspaceConnector(
          keyspaceClient,
          subscriberConfig.redisURI.getDatabase(),
          keySpaceEventQueue, subscriberConfig.keyPattern);
      valueReplicator = new RedisToPublisherReplicator(
          redisConnection,
          subscriberConfig.publisher,
          subscriberConfig.redisBatchSize,
          subscriberConfig.batchTimeout,
          subscriberConfig.keyDelimiter,
          subscriberConfig.metricsService,
          subscriberConfig.topicPathPrefix);
      // Batches of at most redisBatchSize events are passed to processBatch on eventExecutor's
      // single thread.
      queueEventProcessor =
          new QueueEventProcessor<>(
              keySpaceEventQueue,
              subscriberConfig.redisBatchSize,
              eventExecutor,
              this::processBatch);
    }

    @Override
    public void start(Set<String> priorTopics) {
      // Runs on the shared scheduled executor so the caller returns at once; a failure is only
      // logged by whenComplete below and never reaches the caller.
      CompletableFuture.runAsync(() -> {
        final NumberFormat numbers = NumberFormat.getInstance();
        long scanStart = System.currentTimeMillis();
        keyspace = subscriberConfig.redisProvider.scanKeyspace(
            redisConnection,
            subscriberConfig.keyPattern,
            subscriberConfig.redisBatchSize);
        // Apply the events that arrived during the scan
        List<KeyspaceEvent> events = new ArrayList<>(keySpaceEventQueue.size());
        // Draining just the count read up front leaves any events that arrive afterwards in the
        // queue for the event loop.
        keySpaceEventQueue.drainTo(events, keySpaceEventQueue.size());
        // Both additions and removals from the scan window are applied to the scanned snapshot.
        keyspace.processEvents(events, redisConnection);
        int keyCount = keyspace.getPairs().size();
        // The count is divided by elapsed seconds: 10,000 keys in 2,000 ms give 5,000 keys/s, and
        // an elapsed time of 0 ms gives Infinity.
        double rate = keyCount / ((System.currentTimeMillis() - scanStart) / 1000d);
        LOG.info("Scanned {} keys at {} keys/s", numbers.format(keyCount), numbers.format(rate));
        long initialStart = System.currentTimeMillis();
        LOG.info("Replicating initial {} values", numbers.format(keyspace.getPairs().size()));
        valueReplicator.replicateRedisChanges(keyspace.getPairs(), Collections.emptyList());
        LOG.info("Replicated initial {} values, in {}",
            numbers.format(keyspace.getPairs().size()),
            Common.asHuman((System.currentTimeMillis() - initialStart)));
        // priorTopics is empty on a first start and holds the previous subscriber's paths after a
        // pause.
        valueReplicator.purgeStaleTopics(priorTopics);
        subscriberConfig.metricsService.countRedisKeyspaceEvents(events.size());
        subscriberConfig.metricsService.setDiffusionTopicCount(valueReplicator.getTopicPathsCount());

        // Started last because processBatch reads the keyspace field, which stays null until the
        // scan above assigns it.
        queueEventProcessor.start();
      }, subscriberConfig.executorService).whenComplete((result, ex) -> {
        if (ex != null) LOG.error("Initial scan and replication of {} failed", subscriberConfig.keyPattern, ex);
      });
    }

    @Override
    public void stop() {
      // Closing first clears the running flag and cancels the loop; shutdownNow then interrupts
      // the thread if it is blocked waiting in take.
      this.queueEventProcessor.close();
      this.eventExecutor.shutdownNow();
      this.keyspaceEventConnector.close();
      // Shuts down the notification client created in the constructor; the main connection belongs
      // to the handler, which closes it.
      this.keyspaceClient.shutdown();
    }

    @Override
    public Set<String> getTopicPaths() {
      return valueReplicator.getTopicPaths();
    }

    private void processBatch(List<KeyspaceEvent> eventList) {
      // processEvents updates the scanned snapshot in place and returns the change set that the
      // replicator then applies as additions and subtractions.
      final KeyspaceDelta delta = keyspace.processEvents(eventList, redisConnection);
      LOG.trace("processing events, comprising {}", delta);
      valueReplicator.replicateRedisChanges(delta.getAdditions(), delta.getSubtractions());
      subscriberConfig.metricsService.countRedisKeyspaceEvents(eventList.size());
      subscriberConfig.metricsService.setDiffusionTopicCount(valueReplicator.getTopicPathsCount());
    }
  }
}
