/*
 * Entry point of the adapter. It builds the client, session, subscription and per-service config
 * components and loads four JSON schema files from the schema directory. It passes all of these to
 * a DiffusionAdapterApplication, which the gateway framework then starts. One ObjectMapper serves
 * both the config providers and the schema reads.
 */
package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.client.DiffusionClientManager;
import com.pridelia.gateway.adapter.diffusion.client.OAuthTokenProviderImpl;
import com.pridelia.gateway.adapter.diffusion.client.SessionFactoryProvider;
import com.pridelia.gateway.adapter.diffusion.config.LocalToLocalConfigProvider;
import com.pridelia.gateway.adapter.diffusion.config.StreamFromRemoteConfigProvider;
import com.pridelia.gateway.adapter.diffusion.config.StreamToRemoteConfigProvider;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriptionRegisterManager;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.metrics.MetricsHandler;
import com.pridelia.gateway.util.JsonFileReader;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class Runner {

    /**
     * SchemaGeneratorRunner writes the generated schemas to these same paths, so changing one
     * changes both where schemas are written and where they are read.
     */
    static final String SCHEMA_FILES_DIR = "schema/";
    static final String SHARED_DIFFUSION_CONFIG_SCHEMA_FILE =
        SCHEMA_FILES_DIR + "sharedDiffusionConfigSchema.json";
    static final String STREAM_FROM_REMOTE_SERVICE_SCHEMA_FILE =
        SCHEMA_FILES_DIR + "streamFromRemoteSchema.json";
    static final String STREAM_TO_REMOTE_SERVICE_SCHEMA_FILE =
        SCHEMA_FILES_DIR + "streamToRemoteSchema.json";
    static final String LOCAL_TO_LOCAL_SERVICE_SCHEMA_FILE =
        SCHEMA_FILES_DIR + "localToLocalSchema.json";

    // prevent instantiation
    private Runner() {
    }

    /**
     * Run Diffusion Gateway Adapter.
     *
     * @param args arguments
     *
     * @throws IOException on config read error
     */
    public static void main(final String[] args) throws IOException {
        final ObjectMapper objectMapper = new ObjectMapper();
        final JsonFileReader jsonFileReader = new JsonFileReader();

        // All four schema files are read before the framework starts, so a read failure ends main
        // with an IOException and nothing starts. The schemas are passed by position in the order
        // stream from remote, shared, stream to remote, local to local, which differs from the
        // order of the constants above. That order has to match DiffusionAdapterApplication's
        // constructor.
        DiffusionGatewayFramework.start(
            new DiffusionAdapterApplication(
                new DiffusionClientManager(),
                new SessionFactoryProvider(new OAuthTokenProviderImpl()),
                new DiffusionSubscriptionRegisterManager(),
                new StreamFromRemoteConfigProvider(objectMapper),
                new StreamToRemoteConfigProvider(objectMapper),
        new LocalToLocalConfigProvider(objectMapper),
                jsonFileReader.readFile(objectMapper, STREAM_FROM_REMOTE_SERVICE_SCHEMA_FILE),
                jsonFileReader.readFile(objectMapper, SHARED_DIFFUSION_CONFIG_SCHEMA_FILE),
                jsonFileReader.readFile(objectMapper, STREAM_TO_REMOTE_SERVICE_SCHEMA_FILE),
                jsonFileReader.readFile(objectMapper, LOCAL_TO_LOCAL_SERVICE_SCHEMA_FILE),
                MetricsHandler.INSTANCE));
    }
}
