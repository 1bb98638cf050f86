/*
 * Starts the AMQP gateway by reading five JSON schema files with one shared ObjectMapper and
 * passing them to the framework's start method. The same mapper also backs the config handler, and
 * the metrics singleton goes in too. The schema path constants are package-visible so
 * SchemaGeneratorRunner writes each schema to the exact path read here.
 */
package com.pridelia.gateway.adapter.amqp;

import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.metrics.MetricsHandler;
import com.pridelia.gateway.util.JsonFileReader;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Run a AMQP Diffusion Gateway application
 *
 */
public final class Runner {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Every schema path is built on this prefix, e.g. "schema/" + "queuePollerServiceSchema.json"
     * gives "schema/queuePollerServiceSchema.json". SchemaGeneratorRunner also uses it as the
     * directory it creates.
     */
    static final String SCHEMA_FILES_DIR = "schema/";
    static final String AMQP_SERVER_SHARED_CONFIG_SCHEMA_FILE = SCHEMA_FILES_DIR + "amqpServerSharedConfigSchema.json";
    static final String QUEUE_LISTENER_SERVICE_SCHEMA_FILE = SCHEMA_FILES_DIR + "queueListenerServiceSchema.json";
    static final String QUEUE_POLLER_SERVICE_SCHEMA_FILE = SCHEMA_FILES_DIR + "queuePollerServiceSchema.json";
    static final String TOPIC_LISTENER_SERVICE_SCHEMA_FILE = SCHEMA_FILES_DIR + "topicListenerServiceSchema.json";
    static final String TOPIC_POLLER_SERVICE_SCHEMA_FILE = SCHEMA_FILES_DIR + "topicPollerServiceSchema.json";

    /**
     * Private constructor, since the class is only used through its static main.
     */
    private Runner() { }

    /**
     * Main method with no arguments for simplifying the running of the application
     */
    public static void main(final String[] args) {
        final JsonFileReader jsonFileReader = new JsonFileReader();

        // All five schemas are read here, before start is called, in the order shared config,
        // queue listener, queue poller, topic listener, topic poller.
        DiffusionGatewayFramework.start(new AmqpAdapterApplication(
            new SourceServiceConfigHandler(OBJECT_MAPPER),
            jsonFileReader.readFile(OBJECT_MAPPER, AMQP_SERVER_SHARED_CONFIG_SCHEMA_FILE),
            jsonFileReader.readFile(OBJECT_MAPPER, QUEUE_LISTENER_SERVICE_SCHEMA_FILE),
            jsonFileReader.readFile(OBJECT_MAPPER, QUEUE_POLLER_SERVICE_SCHEMA_FILE),
            jsonFileReader.readFile(OBJECT_MAPPER, TOPIC_LISTENER_SERVICE_SCHEMA_FILE),
            jsonFileReader.readFile(OBJECT_MAPPER, TOPIC_POLLER_SERVICE_SCHEMA_FILE),
            MetricsHandler.INSTANCE
        ));
    }
}
