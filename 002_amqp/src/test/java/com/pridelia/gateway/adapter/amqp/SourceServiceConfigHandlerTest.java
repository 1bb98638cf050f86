/*
 * Drives SourceServiceConfigHandler.parseAndValidateConfig with service definitions built from
 * plain parameter maps, optionally tied to an AMQP_SERVER shared config, and checks both the exact
 * refusal messages and the parsed result. The refusals cover a connection given twice, a
 * connection given nowhere and a diffusion topic template with a bad property name. The accepted
 * cases check the connection identifier, connection URL, batch size and kind of topic generator.
 */
package com.pridelia.gateway.adapter.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pridelia.gateway.ServiceDefinitionImpl;
import com.pridelia.gateway.SharedConfigImpl;
import com.pridelia.gateway.adapter.amqp.config.QueuePollerServiceConfig;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules by which the adapter parses and validates a service's configuration.
 */
class SourceServiceConfigHandlerTest {

    /**
     * One connection map, placed directly in the service parameters, inside the shared config, in
     * both or in neither, depending on the case under test.
     */
    private static final Map<String, Object> CONNECTION = Map.of("connectionUrl", "amqp://localhost:5672");

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * handler.
     */
    private final SourceServiceConfigHandler handler = new SourceServiceConfigHandler(new ObjectMapper());

    /**
     * The AMQP_SERVER shared config with the given connection parameters.
     */
    private static SharedConfig amqpServer(String name, Map<String, Object> amqpServerConnection) {
        // Nests the connection under the same amqpServerConnection key that the service parameters
        // use; the id is left null.
        return new SharedConfigImpl(name, null, AmqpAdapterApplication.AMQP_SERVER_SHARED_CONFIG,
            Map.of("amqpServerConnection", amqpServerConnection));
    }

    /**
     * A service definition of the given type, parameters and (possibly null) shared config.
     */
    private static ServiceDefinition service(String name, String type, Map<String, Object> parameters,
        SharedConfig shared) {
        // Only the type name varies between these tests; it carries the service type, such as
        // QUEUE_POLLER, whose parsed config a later test casts to QueuePollerServiceConfig. Mode
        // and schema stay null.
        return new ServiceDefinitionImpl(name, null, new ServiceType() {
            @Override
            public String getName() {
                return type;
            }

            @Override
            public ServiceMode getMode() {
                return null;
            }

            @Override
            public String getDescription() {
                return type;
            }

            @Override
            public String getSchema() {
                return null;
            }
        }, shared, parameters);
    }

    @Test
    void serviceWithInlineConnectionAndSharedConfigIsRefused() {
        // Giving the connection in both places is an error, and the message names both the service
        // and the shared config.
        final InvalidConfigurationException ex = assertThrows(InvalidConfigurationException.class,
            () -> handler.parseAndValidateConfig(service("orders", "QUEUE_LISTENER",
                Map.of("sourceName", "orders", "amqpServerConnection", CONNECTION),
                amqpServer("broker", CONNECTION))));

        assertEquals("Configuration for service 'orders' contains reference to the shared config 'broker' but "
            + "also contains AMQP connection configuration by itself. Only one should be defined.", ex.getMessage());
    }

    @Test
    void serviceWithoutAnyConnectionIsRefused() {
        // With neither source present, the message takes the form "Invalid configuration for
        // service", followed by the field, a colon and the detail.
        final InvalidConfigurationException ex = assertThrows(InvalidConfigurationException.class,
            () -> handler.parseAndValidateConfig(service("orders", "TOPIC_LISTENER",
                Map.of("sourceName", "orders"), null)));

        assertEquals("Invalid configuration for service 'orders': amqpServerConnection: 'amqpServerConnection' is "
            + "null for service 'orders'. It should be defined either in the sharedConfig or in the service "
            + "configuration", ex.getMessage());
    }

    @Test
    void templateWithInvalidPropertyNameIsRefused() {
        // The dot in region.code is not a letter, hyphen or underscore, so the template is refused
        // before any message is processed.
        final InvalidConfigurationException ex = assertThrows(InvalidConfigurationException.class,
            () -> handler.parseAndValidateConfig(service("orders", "QUEUE_POLLER",
                Map.of("sourceName", "orders", "diffusionTopicTemplate", "orders/${region.code}"),
                amqpServer("broker", CONNECTION))));

        assertEquals("Invalid configuration for service 'orders': diffusionTopicTemplate: Contains invalid message "
            + "property name in 'orders/${region.code}'. Property names should only contain letters, hyphens(-) or "
            + "underscores(_).", ex.getMessage());
    }

    @Test
    void sharedConfigGivesConnectionAndIdentifier() throws Exception {
        // With the connection only in the shared config, the identifier is the shared config's
        // name, broker, and maxBatchSize 7 lands in the QUEUE_POLLER config.
        final SourceServiceConfigHandler.InternalServiceConfig config = handler.parseAndValidateConfig(
            service("orders", "QUEUE_POLLER", Map.of("sourceName", "orders", "maxBatchSize", 7),
                amqpServer("broker", CONNECTION)));

        assertEquals("broker", config.getConnectionIdentifier());
        assertEquals("amqp://localhost:5672", config.getAmqpServiceConfig().getAmqpServerConnection().getConnectionUrl());
        assertEquals(7, ((QueuePollerServiceConfig) config.getAmqpServiceConfig()).getMaxBatchSize());
        // Without a template, the topic is the sourceName, orders, whatever the message is, so
        // null is passed as the message.
        assertInstanceOf(DiffusionTopicGenerator.StaticDiffusionTopicGenerator.class, config.getDiffusionTopicGenerator());
        assertEquals("orders", config.getDiffusionTopicGenerator().getDiffusionTopic(null));
    }

    @Test
    void inlineConnectionGivesServiceIdentifierAndTemplateWithPropertiesIsDynamic() throws Exception {
        final SourceServiceConfigHandler.InternalServiceConfig config = handler.parseAndValidateConfig(
            service("orders", "TOPIC_POLLER",
                Map.of("sourceName", "orders", "diffusionTopicTemplate", "orders/${region}",
                    "amqpServerConnection", CONNECTION),
                null));

        // An inline connection is identified by the service name plus Connection, so orders gives
        // ordersConnection. A template with ${region} depends on message values, so the generator
        // is dynamic.
        assertEquals("ordersConnection", config.getConnectionIdentifier());
        assertInstanceOf(DiffusionTopicGenerator.DynamicDiffusionTopicGenerator.class, config.getDiffusionTopicGenerator());
    }
}
