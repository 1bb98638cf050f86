/*
 * Generates a JSON schema for each of five configuration classes and writes each one to the path
 * Runner later reads it from. It first makes sure a schema directory exists under the class
 * loader's root resource location. It then walks a class-to-path map, generating and writing one
 * file per entry.
 */
package com.pridelia.gateway.adapter.amqp;

import com.pridelia.gateway.adapter.amqp.config.AmqpServerSharedConfig;
import com.pridelia.gateway.adapter.amqp.config.BaseSourceServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.QueuePollerServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.QueueSourceServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.TopicPollerServiceConfig;
import com.pridelia.gateway.util.schema.SchemaGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.logging.log4j.util.LoaderUtil;

/**
 * Run JSON schema generator for the AMQP service
 *
 */
public final class SchemaGeneratorRunner {

    private SchemaGeneratorRunner() { }

    /**
     * Main method with no arguments for simplifying the running of the application
     */
    public static void main(final String[] args) throws IOException, URISyntaxException {
        // The directory is created first so it is in place before the loop writes any file into
        // it.
        createSchemaDirectory();

        final SchemaGenerator schemaGenerator = new SchemaGenerator();

        // Map.of gives an immutable map with no fixed iteration order, so the files are written in
        // no set order. That does not matter here, since each entry writes its own file.
        final Map<Class<?>, String> schemaConfigs = Map.of(
            AmqpServerSharedConfig.class, Runner.AMQP_SERVER_SHARED_CONFIG_SCHEMA_FILE,
            QueueSourceServiceConfig.class, Runner.QUEUE_LISTENER_SERVICE_SCHEMA_FILE,
            QueuePollerServiceConfig.class, Runner.QUEUE_POLLER_SERVICE_SCHEMA_FILE,
            BaseSourceServiceConfig.class, Runner.TOPIC_LISTENER_SERVICE_SCHEMA_FILE,
            TopicPollerServiceConfig.class, Runner.TOPIC_POLLER_SERVICE_SCHEMA_FILE
        );

        for (Map.Entry<Class<?>, String> entry : schemaConfigs.entrySet()) {
            schemaGenerator.writeToFile(schemaGenerator.generate(entry.getKey()), entry.getValue());
        }
    }

    private static void createSchemaDirectory() throws URISyntaxException {
        // Looks up the loader's root resource location; the URL is null when the loader cannot
        // find that resource, and the method stops with an exception.
        final URL url = LoaderUtil.getClassLoader().getResource("./");
        if (url == null) {
            throw new IllegalStateException("Failed to find path for resources");
        }

        // toURI then Paths.get turns the resource URL into a file-system path. A malformed URL
        // raises URISyntaxException, which main declares.
        final File schemaDirectory = new File(Paths.get(url.toURI()).toString(), Runner.SCHEMA_FILES_DIR);
        // An existing directory from an earlier run is reused. Otherwise mkdir creates only the
        // last path level, and its false result on failure is turned into an exception.
        if (!schemaDirectory.exists() && !schemaDirectory.mkdir()) {
            throw new IllegalStateException("Failed to create schema directory: " + Runner.SCHEMA_FILES_DIR);
        }
    }
}
