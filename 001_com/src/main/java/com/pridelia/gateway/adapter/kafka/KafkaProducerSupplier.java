package com.pridelia.gateway.adapter.kafka;

import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;

import com.pridelia.gateway.adapter.kafka.model.MessageType;
import com.pridelia.gateway.adapter.kafka.model.SinkServiceConfiguration;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies an instance of KafkaProducer
 */
@ThreadSafe
public final class KafkaProducerSupplier {
  private static final Logger LOG = LoggerFactory.getLogger(KafkaProducerSupplier.class);

  private final CommonKafkaConfigSupplier commonKafkaConfigSupplier;

  /**
   * Constructor
   *
   * @param commonKafkaConfigSupplier supplier of the common Kafka configuration
   */
  public KafkaProducerSupplier(CommonKafkaConfigSupplier commonKafkaConfigSupplier) {
    this.commonKafkaConfigSupplier = commonKafkaConfigSupplier;
  }

  /**
   * Creates a new Kafka Producer instance for the specified configuration
   *
   * @param sinkServiceConfiguration the configuration for the Kafka Producer
   * @return the Kafka Producer instance
   */
  public KafkaProducer<String, Object> get(SinkServiceConfiguration sinkServiceConfiguration) {
    MessageType valueType = sinkServiceConfiguration.getValueType();
    // A sink service without a value type cannot choose a value serializer, so producer creation
    // fails here rather than inside Kafka.
    if (valueType == null) {
      throw new IllegalStateException("'valueType' is null");
    }

    return new KafkaProducer<>(createKafkaProducerConfiguration(
        sinkServiceConfiguration, valueType.getSerializerClassName()));
  }

  /**
   * Creates a new Kafka Producer instance for the specified configuration and data type
   *
   * @param sinkServiceConfiguration the configuration for the Kafka Producer
   * @param dataType the data type
   * @return the Kafka Producer instance
   */
  KafkaProducer<String, Object> get(SinkServiceConfiguration sinkServiceConfiguration, Class<?> dataType) {
    // The value serializer is chosen from the runtime class of the values, not from the configured
    // value type.
    return new KafkaProducer<>(createKafkaProducerConfiguration(
        sinkServiceConfiguration, MessageType.getSerializerClassName(dataType)));
  }

  /**
   * Creates an instance of KafkaProducer configuration
   *
   * @param sinkServiceConfiguration the service configuration
   * @param serializerClassName the class name of the value serializer
   * @return a Map containing configuration parameters
   */
  Map<String, Object> createKafkaProducerConfiguration(SinkServiceConfiguration sinkServiceConfiguration, String serializerClassName) {
    Map<String, Object> commonKafkaConfig = commonKafkaConfigSupplier.get(sinkServiceConfiguration);
    // Copying into a fresh map means the puts below never change the map the common supplier
    // returned.
    Map<String, Object> kafkaProducerConfigMap = new HashMap<>(commonKafkaConfig);
    // Keys are always sent as strings, whatever the value type; a "key.serializer" entry in the
    // service configuration still overrides this.
    kafkaProducerConfigMap.put(KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    kafkaProducerConfigMap.put(VALUE_SERIALIZER_CLASS_CONFIG, serializerClassName);

    Map<String, Object> configurations = sinkServiceConfiguration.getConfiguration();
    if (configurations != null) {
      // Service-level entries are applied last, so they override both the common cluster settings
      // and the two serializer entries above.
      kafkaProducerConfigMap.putAll(configurations);
    }

    // Only the configuration keys are logged at debug level, so no values reach the log.
    LOG.debug("Creating Kafka producer with following config keys: {}", kafkaProducerConfigMap.keySet());
    return kafkaProducerConfigMap;
  }
}
