package com.pridelia.gateway.adapter.kafka;

import static com.pridelia.gateway.adapter.kafka.Runner.GLOBAL_SCHEMA_FILE;
import static com.pridelia.gateway.adapter.kafka.Runner.KAFKA_CLUSTER_SHARED_CONFIG_SCHEMA_FILE;
import static com.pridelia.gateway.adapter.kafka.Runner.SCHEMA_FILES_DIR;
import static com.pridelia.gateway.adapter.kafka.Runner.SINK_SERVICE_TYPE_SCHEMA_FILE;
import static com.pridelia.gateway.adapter.kafka.Runner.SOURCE_SERVICE_TYPE_SCHEMA_FILE;

import com.pridelia.gateway.adapter.kafka.model.KafkaClusterConfiguration;
import com.pridelia.gateway.adapter.kafka.model.SinkServiceConfiguration;
import com.pridelia.gateway.adapter.kafka.model.SourceServiceConfiguration;
import com.pridelia.gateway.metrics.configuration.SimpleGlobalApplicationConfig;
import com.pridelia.gateway.util.schema.SchemaGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

import org.apache.logging.log4j.util.LoaderUtil;

/**
 * Schema generator for Kafka
 */
public final class SchemaGeneratorRunner {
  // Prevents instantiation
  private SchemaGeneratorRunner() {
  }

  /**
   * Launches Kafka schema generation
   *
   * @param args command line arguments
   * @throws IOException        if a schema file cannot be written
   * @throws URISyntaxException if the resource location cannot be converted to a URI
   */
  public static void main(String[] args) throws IOException, URISyntaxException {
    // The directory must exist before any schema file is written into it.
    createSchemaDirectory();

    SchemaGenerator schemaGenerator = new SchemaGenerator();

    // Generate Global Application Configuration Schema
    String globalSchema = schemaGenerator.generate(SimpleGlobalApplicationConfig.class);
    // Each schema is written to the same path that Runner reads it from, so the two sets of
    // constants must stay in step.
    schemaGenerator.writeToFile(globalSchema, GLOBAL_SCHEMA_FILE);

    // Generate Kafka Cluster shared configuration Schema
    String kafkaClusterSharedConfigSchema = schemaGenerator.generate(KafkaClusterConfiguration.class);
    schemaGenerator.writeToFile(kafkaClusterSharedConfigSchema, KAFKA_CLUSTER_SHARED_CONFIG_SCHEMA_FILE);

    // Generate Source Service Schema
    String sourceServiceSchema = schemaGenerator.generate(SourceServiceConfiguration.class);
    schemaGenerator.writeToFile(sourceServiceSchema, SOURCE_SERVICE_TYPE_SCHEMA_FILE);

    // Generate Sink Schema
    String sinkServiceSchema = schemaGenerator.generate(SinkServiceConfiguration.class);
    schemaGenerator.writeToFile(sinkServiceSchema, SINK_SERVICE_TYPE_SCHEMA_FILE);
  }

  /**
   * Create the configuration directory for schema generation.
   */
  private static void createSchemaDirectory() throws URISyntaxException {
    // Schemas are written under the class-path root, so this only works when resources come from a
    // directory, not a jar.
    URL url = LoaderUtil.getClassLoader().getResource("./");
    if (url == null) {
      throw new IllegalStateException("Failed to find path for resources");
    }

    // toURI and Paths.get turn escaped characters such as spaces in the resource URL into a real
    // file-system path.
    File schemaDirectory = new File(Paths.get(url.toURI()).toString(), SCHEMA_FILES_DIR);
    if (!schemaDirectory.exists()) {
      // mkdir creates only the last directory, and the parent found above must already exist.
      if (!schemaDirectory.mkdir()) {
        throw new IllegalStateException("Failed to create schema directory: " + SCHEMA_FILES_DIR);
      }
    }
  }
}
