package com.pridelia.gateway.adapter.kafka;

import com.pridelia.gateway.adapter.kafka.metrics.ProducerMetricsService;
import com.pridelia.gateway.adapter.kafka.model.MessageType;
import com.pridelia.gateway.adapter.kafka.model.SinkServiceConfiguration;
import com.pridelia.gateway.converters.avro.JSONToAvroConverter;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base sink handler that sends Diffusion topic updates to Kafka topics.
 *
 * @param <T> the type of the update values
 */
public abstract class KafkaSinkHandler<T> implements SinkHandler<T> {
  static final String KAFKA_TOPIC_UPDATE_TITLE = "Kafka topic update";

  private static final Logger LOG = LoggerFactory.getLogger(KafkaSinkHandler.class);
  private static final String TOPIC_HOLDER = "${topic}";

  private final Map<String, String> kafkaTopicCache = new ConcurrentHashMap<>();

  private final SinkServiceConfiguration sinkServiceConfiguration;
  private final StateHandler stateHandler;
  private final ServiceDefinition serviceDefinition;
  private final ProducerMetricsService metricsService;

  /**
   * Constructor
   *
   * @param sinkServiceConfiguration  the Topic configuration
   * @param stateHandler              the StateHandler
   * @param serviceDefinition         the service definition
   * @param metricsService            the producer metrics service
   */
  public KafkaSinkHandler(SinkServiceConfiguration sinkServiceConfiguration,
                          StateHandler stateHandler,
                          ServiceDefinition serviceDefinition,
                          ProducerMetricsService metricsService) {
    this.sinkServiceConfiguration = sinkServiceConfiguration;
    this.stateHandler = stateHandler;
    this.serviceDefinition = serviceDefinition;
    this.metricsService = metricsService;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final CompletableFuture<?> update(String diffusionTopicPath,
                                           T value,
                                           TopicProperties topicProperties) {
    // Topic names are cached per Diffusion path, so the pattern is applied only once for each
    // path.
    String kafkaTopic = create(diffusionTopicPath, sinkServiceConfiguration.getKafkaTopicPattern());

    LOG.trace("Sending {} update from '{}' Diffusion topic to '{}' Kafka topic",
        value, diffusionTopicPath, kafkaTopic);

    String keyValue = sinkServiceConfiguration.getKeyValue();
    // The producer is looked up by the runtime class of each value, so one handler can send values
    // of different classes.
    KafkaProducer<String, Object> kafkaProducer = getKafkaProducer(value.getClass());
    try {
      // The send is asynchronous; its outcome reaches the callback below, not the future returned
      // by this method.
      kafkaProducer.send(new ProducerRecord<>(kafkaTopic,
          null,
          keyValue == null ? diffusionTopicPath : keyValue,
          value),
          (metadata, exception) -> {
            if (exception != null) {
              LOG.error("Error occurred while trying to send message to " +
                  "Kafka from diffusion topic {}", diffusionTopicPath, exception);
              // Failures reported here happen after this method has already returned a completed
              // future.
              reportUpdateError(diffusionTopicPath, kafkaTopic, exception.getMessage());
            } else {
              LOG.trace("Successfully sent update to '{}' Kafka topic from '{}' Diffusion topic", metadata, diffusionTopicPath);
              stateHandler.reportStatus(StateHandler.Status.GREEN, KAFKA_TOPIC_UPDATE_TITLE, "Successfully sent update to '" + kafkaTopic + "' from '" + diffusionTopicPath + "'");
            }
          });
    } catch (AuthenticationException | AuthorizationException ex) {
      LOG.error("Failed to send update to Kafka topic {} from {} Diffusion topic for {} service",
          kafkaTopic, diffusionTopicPath, serviceDefinition, ex);
      reportUpdateError(diffusionTopicPath, kafkaTopic, ex.getMessage());

      CompletableFuture<?> kafkaUpdateCf = new CompletableFuture<>();
      kafkaUpdateCf.completeExceptionally(ex);

      return kafkaUpdateCf;
    } catch (KafkaException | IllegalStateException ex) {
      LOG.error("Failed to send update to Kafka topic {} from {} Diffusion topic for {} service",
          kafkaTopic, diffusionTopicPath, serviceDefinition, ex);

      reportUpdateError(diffusionTopicPath, kafkaTopic, ex.getMessage());
    }

    return CompletableFuture.completedFuture(null);
  }

  /**
   * Returns Kafka Producer instance
   *
   * @param dataType the data type
   * @return Kafka Producer instance
   */
  protected abstract KafkaProducer<String, Object> getKafkaProducer(Class<?> dataType);

  /**
   * {@inheritDoc}
   */
  @Override
  public final CompletableFuture<?> pause(ServiceHandler.PauseReason pauseReason) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final CompletableFuture<?> resume(ServiceHandler.ResumeReason resumeReason) {
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Closes the metrics service.
   */
  public final void closeMetricsService() {
    metricsService.close();
  }

  /**
   * Bind Producer to MeterRegistry instance
   *
   * @param kafkaProducer the Producer instance
   */
  public final void bindProducerToMeterRegistry(KafkaProducer<?, ?> kafkaProducer) {
    metricsService.bindProducerToMeterRegistry(kafkaProducer);
  }

  /**
   * @return the {@code SinkServiceConfiguration} for this service
   */
  protected final SinkServiceConfiguration getSinkServiceConfiguration() {
    return sinkServiceConfiguration;
  }

  /**
   * Returns Sink Service Properties
   *
   * @return SinkServiceProperties
   */
  @Override
  public final SinkHandler.SinkServiceProperties getSinkServiceProperties() throws InvalidConfigurationException {
    Map<String, Object> parameters = serviceDefinition.getParameters();
    // Either parameter being present sends configuration down the user-defined path, and the value
    // type's default converter is then not used.
    if (parameters.containsKey("payloadConvertor") || parameters.containsKey("schemaFilePath")) {
      return getSinkServicePropertiesWithUserDefinedParams();
    }

    SinkHandler.SinkServiceProperties.Builder builder =
        DiffusionGatewayFramework.newSinkServicePropertiesBuilder();

    MessageType valueType = sinkServiceConfiguration.getValueType();
    // With no value type there is no type-specific converter, so the framework defaults apply.
    if (valueType == null) {
      return builder.build();
    }

    PayloadConverter<?, ?> valueTypeSpecificConverter = MessageType.getPayloadConverter(valueType);
    return valueTypeSpecificConverter != null ? builder.payloadConverter(valueTypeSpecificConverter).build()
                                              : builder.build();
  }

  /**
   * For all sink services, specific parameters can be validated by passing payloadConverter as one of the parameters
   * to the sink service.
   * </p>
   * Validation is provided for $JSON_to_Avro as payload convertor as it has an extra required parameter 'schemaFilePath'
   * which needs to be validated against.
   *
   * @return {@code SinkServiceProperties} after validation
   */
  private SinkHandler.SinkServiceProperties getSinkServicePropertiesWithUserDefinedParams() throws InvalidConfigurationException {
    SinkHandler.SinkServiceProperties.Builder sinkServicePropertiesBuilder =
        DiffusionGatewayFramework.newSinkServicePropertiesBuilder();

    String payloadConvertorName = sinkServiceConfiguration.getPayloadConvertorName();
    // If {@code PayloadConverter} does not need any extra validation, we return here
    if (!"$JSON_to_Avro".equals(payloadConvertorName)) {
      sinkServicePropertiesBuilder.payloadConverter(payloadConvertorName);
      return sinkServicePropertiesBuilder.build();
    }

    // Need to parse and validate 'schemaFilePath' value
    String schemaFilePath = sinkServiceConfiguration.getSchemaFilePath();
    if (Util.isBlank(schemaFilePath)) {
      throw new InvalidConfigurationException("'schemaFilePath' is null or empty for service " + serviceDefinition.getServiceName());
    }

    JSONToAvroConverter jsonToAvroConverter;
    try {
      // The converter is built here so an unreadable schema file fails configuration instead of
      // the first update.
      jsonToAvroConverter = new JSONToAvroConverter(Collections.singletonMap("schemaFilePath", schemaFilePath));
    } catch (IOException ex) {
      throw new InvalidConfigurationException("Failed to create JsonToAvroConvertor for service " + serviceDefinition.getServiceName(), ex);
    }

    sinkServicePropertiesBuilder.payloadConverter(jsonToAvroConverter);
    return sinkServicePropertiesBuilder.build();
  }

  /**
   * Reports error when there was a failure in sending messages to Kafka
   *
   * @param diffusionTopicPath diffusion topic path
   * @param kafkaTopic kafka topic
   * @param reason reason for failing to send update to Kafka
   */
  private void reportUpdateError(String diffusionTopicPath, String kafkaTopic, String reason) {
    stateHandler.reportStatus(StateHandler.Status.AMBER, KAFKA_TOPIC_UPDATE_TITLE, "Failed to send update to Kafka topic '" + kafkaTopic + "' from '" + diffusionTopicPath + "' because of " + reason);
  }

  /**
   * Gets the Kafka topic name from the pattern or returns from cache if it was previously computed.
   *
   * @param diffusionTopicPath  diffusion topic
   * @param kafkaTopicPattern   configured pattern for Kafka topic
   * @return Kafka topic name
   */
  String create(String diffusionTopicPath, String kafkaTopicPattern) {
    // Slashes become dots, e.g. path "a/b/c" with pattern "x_${topic}" gives topic "x_a.b.c". The
    // cache grows by one entry for each distinct path.
    return kafkaTopicCache.computeIfAbsent(diffusionTopicPath, x -> kafkaTopicPattern
        .replace(TOPIC_HOLDER, diffusionTopicPath.replace("/", ".")));
  }

  /**
   * Gets the cache size
   * @return cache size
   */
  int getKafkaTopicCacheSize() {
    return kafkaTopicCache.size();
  }
}
