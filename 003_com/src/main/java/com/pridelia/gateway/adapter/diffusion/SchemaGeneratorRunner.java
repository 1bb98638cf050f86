package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.config.LocalToLocalConfig;
import com.pridelia.gateway.adapter.diffusion.config.SharedDiffusionConfig;
import com.pridelia.gateway.adapter.diffusion.config.StreamFromRemoteConfig;
import com.pridelia.gateway.adapter.diffusion.config.StreamToRemoteConfig;
import com.pridelia.gateway.util.schema.SchemaGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

import org.apache.logging.log4j.util.LoaderUtil;

/**
 * Responsible for kicking off the Diffusion Gateway Adapter Schema
 * Generator. The generated schemas will be located in the `schema`
 * directory located in the classpath.
 */
public final class SchemaGeneratorRunner {

    // prevent instantiation
    private SchemaGeneratorRunner() {
    }

    /**
     * Generate a json configuration schema for gateway services and global configuration
     *
     * @param args arguments
     *
     * @throws IOException on failing to write schema to file
     * @throws URISyntaxException on failing to get resource path
     */
    public static void main(final String[] args) throws IOException, URISyntaxException {
        // The directory must exist before any schema file is written into it.
        createSchemaDirectory();

        final SchemaGenerator schemaGenerator = new SchemaGenerator();
        final String sharedDiffusionConfigSchema = schemaGenerator.generate(SharedDiffusionConfig.class);
        // Each config class has its own schema written under the same file names that Runner reads
        // at start.
        schemaGenerator.writeToFile(sharedDiffusionConfigSchema, Runner.SHARED_DIFFUSION_CONFIG_SCHEMA_FILE);
        final String streamFromRemoteServiceSchema = schemaGenerator.generate(StreamFromRemoteConfig.class);
        schemaGenerator.writeToFile(streamFromRemoteServiceSchema, Runner.STREAM_FROM_REMOTE_SERVICE_SCHEMA_FILE);
        final String streamToRemoteServiceSchema = schemaGenerator.generate(StreamToRemoteConfig.class);
        schemaGenerator.writeToFile(streamToRemoteServiceSchema, Runner.STREAM_TO_REMOTE_SERVICE_SCHEMA_FILE);
        final String localToLocalServiceSchema = schemaGenerator.generate(LocalToLocalConfig.class);
        schemaGenerator.writeToFile(localToLocalServiceSchema, Runner.LOCAL_TO_LOCAL_SERVICE_SCHEMA_FILE);
    }

    private static void createSchemaDirectory() throws URISyntaxException {
        // Locate the root of the classpath resources
        final URL url = LoaderUtil.getClassLoader().getResource("./");
        if (url == null) {
            throw new IllegalStateException("Failed to find path for resources");
        }

        final File schemaDirectory = new File(Paths.get(url.toURI()).toString(), Runner.SCHEMA_FILES_DIR);
        // mkdir makes only the last directory, which is enough because the classpath root already
        // exists. An existing directory is reused.
        if (!schemaDirectory.exists() && !schemaDirectory.mkdir()) {
            throw new IllegalStateException("Failed to create schema directory: " + Runner.SCHEMA_FILES_DIR);
        }
    }
}
