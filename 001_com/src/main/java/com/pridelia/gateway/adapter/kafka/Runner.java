/*
 * Runner's main method wires the Kafka adapter and starts it. It builds an ObjectMapper with a
 * trimming String deserializer, shares one CommonKafkaConfigSupplier between the consumer-runner
 * and producer suppliers, reads four JSON schema files, and passes everything to
 * KafkaAdapterApplication. The static application field lets shutdown reach the instance that main
 * created.
 */
package com.pridelia.gateway.adapter.kafka;

import com.pridelia.gateway.adapter.kafka.consumer.CommonTopicPartitionOffsetStore;
import com.pridelia.gateway.adapter.kafka.consumer.KafkaConsumerRunnerSupplier;
import com.pridelia.gateway.adapter.kafka.model.SinkServiceConfiguration;
import com.pridelia.gateway.adapter.kafka.model.SourceServiceConfiguration;
import com.pridelia.gateway.framework.exceptions.GatewayApplicationException;
import com.pridelia.gateway.metrics.MetricsHandler;
import com.pridelia.gateway.util.JsonFileReader;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

/**
 * Kafka Adapter Runner
 */
public final class Runner {
  /**
   * SchemaGeneratorRunner writes its schema files to these same paths, so renaming a constant
   * changes both the writer and this reader.
   */
  static final String SCHEMA_FILES_DIR = "schema/";
  static final String GLOBAL_SCHEMA_FILE = SCHEMA_FILES_DIR + "globalSchema.json";
  static final String KAFKA_CLUSTER_SHARED_CONFIG_SCHEMA_FILE = SCHEMA_FILES_DIR + "kafkaClusterSharedConfigSchema.json";
  static final String SOURCE_SERVICE_TYPE_SCHEMA_FILE = SCHEMA_FILES_DIR + "sourceServiceSchema.json";
  static final String SINK_SERVICE_TYPE_SCHEMA_FILE = SCHEMA_FILES_DIR + "sinkServiceSchema.json";

  /**
   * Stays null until main assigns it, so shutdown called before main would throw a
   * NullPointerException.
   */
  private static KafkaAdapterApplication kafkaAdapterApplication;

  // Prevents instantiation
  private Runner() {}

  /**
   * @param args the command line arguments
   * @throws GatewayApplicationException if the application fails to initialize
   * @throws IOException if a schema file cannot be read
   */
  public static void main(String[] args) throws GatewayApplicationException, IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    SimpleModule simpleModule = new SimpleModule();
    // Every String value the mapper deserializes passes through StringTrimJsonDeserializer.
    simpleModule.addDeserializer(String.class, new StringTrimJsonDeserializer());
    objectMapper.registerModule(simpleModule);

    // One instance is shared, so consumers and producers draw on the same common Kafka
    // configuration source.
    CommonKafkaConfigSupplier commonKafkaConfigSupplier = new CommonKafkaConfigSupplier();
    KafkaConsumerRunnerSupplier kafkaConsumerRunnerSupplier =
        new KafkaConsumerRunnerSupplier(commonKafkaConfigSupplier, new CommonTopicPartitionOffsetStore());

    JsonFileReader jsonFileReader = new JsonFileReader();
    // The schema files are passed positionally in the order global, cluster shared, source, sink,
    // so the order must match the constructor's parameters.
    kafkaAdapterApplication =
        new KafkaAdapterApplication(kafkaConsumerRunnerSupplier,
            jsonFileReader.readFile(objectMapper, GLOBAL_SCHEMA_FILE),
            jsonFileReader.readFile(objectMapper, KAFKA_CLUSTER_SHARED_CONFIG_SCHEMA_FILE),
            jsonFileReader.readFile(objectMapper, SOURCE_SERVICE_TYPE_SCHEMA_FILE),
            jsonFileReader.readFile(objectMapper, SINK_SERVICE_TYPE_SCHEMA_FILE),
            new SourceServiceConfigValidator(objectMapper, SourceServiceConfiguration.class),
            new SinkServiceConfigValidator(objectMapper, SinkServiceConfiguration.class),
            objectMapper,
            new KafkaProducerSupplier(commonKafkaConfigSupplier),
            MetricsHandler.INSTANCE);
    // Runs last, once every collaborator has been built.
    kafkaAdapterApplication.initializeFramework();
  }

  /**
   * Initiates shutdown of the Kafka adapter application.
   */
  static void shutdown() {
    kafkaAdapterApplication.shutDown();
  }
}
