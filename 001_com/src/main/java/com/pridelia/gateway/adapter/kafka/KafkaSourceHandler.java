package com.pridelia.gateway.adapter.kafka;

import com.pridelia.gateway.adapter.kafka.consumer.KafkaConsumerRunner;
import com.pridelia.gateway.adapter.kafka.consumer.KafkaConsumerRunnerSupplier;
import com.pridelia.gateway.adapter.kafka.converter.ConsumerRecordToJSONConverter;
import com.pridelia.gateway.adapter.kafka.converter.SimpleRecordToJSONConverter;
import com.pridelia.gateway.adapter.kafka.metrics.ConsumerMetricsService;
import com.pridelia.gateway.adapter.kafka.model.MessageType;
import com.pridelia.gateway.adapter.kafka.model.SourceServiceConfiguration;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.StreamingSourceHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jcip.annotations.NotThreadSafe;

import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streaming source handler that consumes records from Kafka topics.
 */
@NotThreadSafe
public final class KafkaSourceHandler implements StreamingSourceHandler {
  private static final Logger LOG = LoggerFactory.getLogger(KafkaSourceHandler.class);

  private final SourceServiceConfiguration sourceServiceConfiguration;
  private final Publisher publisher;
  private final StateHandler stateHandler;
  private final KafkaConsumerRunnerSupplier kafkaConsumerRunnerSupplier;
  private final ServiceDefinition serviceDefinition;
  private final List<KafkaConsumerRunner> kafkaConsumerRunners = new ArrayList<>();
  private final ObjectMapper objectMapper;
  private final ExecutorService executorService;
  private final AtomicBoolean polling = new AtomicBoolean(true);
  private final AtomicInteger pollGeneration = new AtomicInteger();
  private CompletableFuture<?> pollLoop = CompletableFuture.completedFuture(null);
  private final ConsumerMetricsService metricsService;

  /**
   * Constructor
   *
   * @param sourceServiceConfiguration    configuration for the consumer
   * @param publisher                     the Diffusion Publisher
   * @param stateHandler                  handles state updates for this service
   * @param kafkaConsumerRunnerSupplier   supplies the consumer runners
   * @param serviceDefinition             the Service Definition
   * @param objectMapper                  the JSON object mapper
   * @param executorService               executor used for polling
   * @param metricsService                the consumer metrics service
   */
  KafkaSourceHandler(SourceServiceConfiguration sourceServiceConfiguration,
                     Publisher publisher,
                     StateHandler stateHandler,
                     KafkaConsumerRunnerSupplier kafkaConsumerRunnerSupplier,
                     ServiceDefinition serviceDefinition,
                     ObjectMapper objectMapper,
                     ExecutorService executorService,
                     ConsumerMetricsService metricsService) {
    this.sourceServiceConfiguration = sourceServiceConfiguration;
    this.publisher = publisher;
    this.stateHandler = stateHandler;
    this.kafkaConsumerRunnerSupplier = kafkaConsumerRunnerSupplier;
    this.serviceDefinition = serviceDefinition;
    this.objectMapper = objectMapper;
    this.executorService = executorService;
    this.metricsService = metricsService;
  }

  /**
   * Starts the Consumer Runners for this service.
   */
  @Override
  public CompletableFuture<?> start() {
    LOG.debug("Starting topic source handler for service {}", serviceDefinition);

    int consumerCount = sourceServiceConfiguration.getConsumerCount();
    List<String> topics = sourceServiceConfiguration.getKafkaTopics();
    MessageType keyType = sourceServiceConfiguration.getKeyType();
    MessageType valueType = sourceServiceConfiguration.getValueType();

    // One runner is created, subscribed and bound to metrics per consumer; a count of zero or less
    // creates none, and polling then loops with nothing to poll.
    IntStream.range(0, consumerCount)
        .forEach(i -> {
          KafkaConsumerRunner kafkaConsumerRunner = kafkaConsumerRunnerSupplier.get(keyType,
              valueType,
              sourceServiceConfiguration,
              publisher,
              stateHandler,
              metricsService,
              serviceDefinition);

          kafkaConsumerRunners.add(kafkaConsumerRunner);
          // Each runner subscribes to the same topics.
          kafkaConsumerRunner.subscribe(topics, sourceServiceConfiguration.isRegexSubscription());
          kafkaConsumerRunner.bindConsumerToMeterRegistry();
        });

      startPoll();
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Starts polling from the configured topics.
   */
  private void startPoll() {
    // The polling loop takes one executor thread, and each round's polls run on the same executor,
    // so it needs at least one more thread, or the joins below wait for ever.
    final int generation = pollGeneration.incrementAndGet();
    // A new loop starts only once the previous one has ended, so its last round never polls the
    // same consumers at the same time.
    pollLoop = pollLoop.thenRunAsync(() -> {
      // The flag is checked only between rounds, so pause or stop takes effect once the current
      // round of polls and their results has finished.
      while (polling.get() && generation == pollGeneration.get()) {
        List<CompletableFuture<? extends CompletableFuture<?>>> pollCfs = new ArrayList<>();
        for (KafkaConsumerRunner kafkaConsumerRunner : kafkaConsumerRunners) {
          CompletableFuture<? extends CompletableFuture<?>> pollCf =
              CompletableFuture.supplyAsync(kafkaConsumerRunner::poll, executorService);

          pollCfs.add(pollCf);
        }

        // The first join waits for every poll call; each poll returns another future, which allOf
        // waits on before the next round starts.
        List<? extends CompletableFuture<?>> collectedCfs =
            pollCfs.stream().map(CompletableFuture::join).collect(Collectors.toList());

        CompletableFuture.allOf(collectedCfs.toArray(new CompletableFuture[0])).join();
      }
    }, executorService).exceptionally(e -> {
      LOG.error("Polling ended with an error for service {}", serviceDefinition, e);
      if (generation == pollGeneration.get()) {
        polling.set(false);
      }
      return null;
    });
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public CompletableFuture<?> pause(ServiceHandler.PauseReason reason) {
    // This only ends the loop; the consumers and their subscriptions stay in place, so resume can
    // continue with them.
    polling.set(false);
    return CompletableFuture.completedFuture(null);
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public CompletableFuture<?> resume(ServiceHandler.ResumeReason reason) {
    // compareAndSet makes sure only one polling loop is started, even if resume is called twice.
    if (polling.compareAndSet(false, true)) {
      startPoll();
    }
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Performs any tidy-up operations when this service is removed.
   */
  @Override
  public CompletableFuture<?> stop() {
    // Setting the flag first stops the loop from starting another round on runners that are being
    // stopped.
    polling.set(false);
    // Stop does not wait for a round of polls that is already running.
    kafkaConsumerRunners.forEach(KafkaConsumerRunner::stop);
    metricsService.close();

    return CompletableFuture.completedFuture(null);
  }

  /**
   * Returns the source service properties.
   *
   * @return the source service properties
   */
  @Override
  public SourceHandler.SourceServiceProperties getSourceServiceProperties() throws InvalidConfigurationException {
    Map<String, Object> parameters = serviceDefinition.getParameters();
    ConsumerRecordToJSONConverter consumerRecordToJSONConverter;
    // Either parameter being present switches to the user-defined path; otherwise a converter with
    // no configured headers is used.
    if (parameters.containsKey("payloadConvertor") || parameters.containsKey("headers")) {
      return getSourceServicePropertiesWithUserDefinedParams();
    } else {
      consumerRecordToJSONConverter = new SimpleRecordToJSONConverter();
    }

    return DiffusionGatewayFramework.newSourceServicePropertiesBuilder()
        .updateMode(sourceServiceConfiguration.getUpdateMode())
        .payloadConverter(consumerRecordToJSONConverter)
        .build();
  }

  /**
   * {@code PayloadConverter} is expected to be validated if {@code payloadConverter} is mentioned.
   * </p>
   * If no payload converter name is given, a default converter that adds the configured headers is used.
   *
   * @return {@code SourceServiceProperties} along with validated {@code PayloadConverter}
   *
   * @throws InvalidConfigurationException if the properties cannot be built
   */
  private SourceHandler.SourceServiceProperties getSourceServicePropertiesWithUserDefinedParams() throws InvalidConfigurationException {
    SourceHandler.SourceServiceProperties.Builder sourceServicePropertiesBuilder =
        DiffusionGatewayFramework.newSourceServicePropertiesBuilder().updateMode(sourceServiceConfiguration.getUpdateMode());

    String payloadConvertorName = sourceServiceConfiguration.getPayloadConvertorName();
    // A blank converter name means the default record converter, now given the configured headers.
    if (Utils.isBlank(payloadConvertorName)) {
      ConsumerRecordToJSONConverter defaultKafkaRecordConvertor =
          new SimpleRecordToJSONConverter(objectMapper, sourceServiceConfiguration.getHeaders());
      sourceServicePropertiesBuilder.payloadConverter(defaultKafkaRecordConvertor);
    } else {
      sourceServicePropertiesBuilder.payloadConverter(payloadConvertorName);
    }

    return sourceServicePropertiesBuilder.build();
  }

  /**
   *
   * @return {@code true} if polling is true
   */
  boolean isPolling() {
    return polling.get();
  }

}
