/*
 * Assembles the REST adapter application from its collaborators and hands it to the gateway
 * framework to run. createRestAdapterApplication loads both JSON schema texts from the schema
 * paths. It then creates the mappers and factories, several of which share one ObjectMapper, and
 * passes everything to the application constructor. The schema path constants are package-visible
 * so that the schema generator writes to the same locations this class reads.
 */
package com.pridelia.gateway.adapter.rest.application;

import com.pridelia.gateway.adapter.rest.content.ContentMapper;
import com.pridelia.gateway.adapter.rest.content.ContentMappings;
import com.pridelia.gateway.adapter.rest.content.impl.ContentMapperSimpleImpl;
import com.pridelia.gateway.adapter.rest.content.impl.DelegatingContentMapperWithFallbackImpl;
import com.pridelia.gateway.adapter.rest.handler.RestPollingSourceHandlerFactory;
import com.pridelia.gateway.adapter.rest.handler.ServiceToHandlerDefinitionMapper;
import com.pridelia.gateway.adapter.rest.handler.impl.RestPollingSourceHandlerFactoryImpl;
import com.pridelia.gateway.adapter.rest.handler.impl.ServiceToHandlerDefinitionMapperImpl;
import com.pridelia.gateway.adapter.rest.invoker.RestInvokerFactory;
import com.pridelia.gateway.adapter.rest.invoker.ServiceToRestInvokerDefinitionMapper;
import com.pridelia.gateway.adapter.rest.invoker.impl.AuthProviderFactory;
import com.pridelia.gateway.adapter.rest.invoker.impl.RestInvokerHttpClientFactoryImpl;
import com.pridelia.gateway.adapter.rest.invoker.impl.ServiceToRestInvokerDefinitionMapperImpl;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.metrics.MetricsHandler;
import com.pridelia.gateway.util.JsonFileReader;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application runner.
 */
public final class Runner {

    /**
     * Relative paths under schema/; SchemaGeneratorRunner writes its generated files to these same
     * paths.
     */
    static final String SCHEMA_FILES_DIR = "schema/";
    static final String GLOBAL_SCHEMA_FILE = SCHEMA_FILES_DIR + "global-schema.json";
    static final String REST_ADAPTER_SCHEMA_JSON = SCHEMA_FILES_DIR + "rest-adapter-schema.json";

    private Runner() {
    }

    private static final Logger LOG = LoggerFactory.getLogger(Runner.class);

    public static void main(final String[] args) throws IOException {
        mainInternal();
    }

    /**
     * Construction, including schema loading, finishes before the framework is started with the
     * resulting application.
     */
    static void mainInternal() {
        DiffusionGatewayFramework.start(createRestAdapterApplication());
    }

    static RestAdapterApplication createRestAdapterApplication() {
        final ObjectMapper objectMapper = new ObjectMapper();
        final JsonFileReader jsonFileReader = new JsonFileReader();

        // Both schemas are read as text through the shared ObjectMapper before any collaborator is
        // built, so a missing schema stops assembly early.
        final String globalSchema = jsonFileReader.readFile(objectMapper, GLOBAL_SCHEMA_FILE);
        final String restAdapterSchema =
            jsonFileReader.readFile(objectMapper, REST_ADAPTER_SCHEMA_JSON);

        final RestPollingSourceHandlerFactory restPollingSourceHandlerFactory = new RestPollingSourceHandlerFactoryImpl();
        final ServiceToHandlerDefinitionMapper serviceToHandlerDefinitionMapper =
            new ServiceToHandlerDefinitionMapperImpl(objectMapper);
        // The content mappers supplied by ContentMappings are wrapped together with a
        // ContentMapperSimpleImpl, which is given as the fallback argument.
        final ContentMapper<Object> contentMapper =
            new DelegatingContentMapperWithFallbackImpl<>(ContentMappings
                .getContentMappers(objectMapper), new ContentMapperSimpleImpl());
        final RestInvokerFactory restInvokerFactory = new RestInvokerHttpClientFactoryImpl();
        final ServiceToRestInvokerDefinitionMapper serviceToRestInvokerDefinitionMapper =
            new ServiceToRestInvokerDefinitionMapperImpl(objectMapper);

        final RestAdapterApplication restAdapterApplication =
            new RestAdapterApplication(
                globalSchema,
                restAdapterSchema,
                "RestAdapter",
                contentMapper,
                restInvokerFactory,
                serviceToRestInvokerDefinitionMapper,
                restPollingSourceHandlerFactory,
                serviceToHandlerDefinitionMapper,
                MetricsHandler.INSTANCE,
                new AuthProviderFactory(objectMapper));
        LOG.info("Created REST adapter - ready to start");
        return restAdapterApplication;
    }
}
