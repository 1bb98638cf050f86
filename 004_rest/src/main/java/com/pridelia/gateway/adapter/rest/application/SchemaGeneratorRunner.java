/*
 * Regenerates the two JSON schema files that Runner loads, deriving them from the global and
 * adapter configuration classes. It first makes sure a schema directory exists under the classpath
 * root, then generates each schema and writes it to Runner's path constants.
 */
package com.pridelia.gateway.adapter.rest.application;

import com.pridelia.gateway.adapter.rest.application.impl.ApplicationConfig;
import com.pridelia.gateway.metrics.configuration.SimpleGlobalApplicationConfig;
import com.pridelia.gateway.util.schema.SchemaGenerator;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

import org.apache.logging.log4j.util.LoaderUtil;

/**
 * Schema generator run.
 */
public final class SchemaGeneratorRunner {

    private SchemaGeneratorRunner() {
    }

    public static void main(final String[] args) throws Exception {
        // The directory is created before generation so the written files have a target folder.
        createSchemaDirectory();

        final SchemaGenerator schemaGenerator = new SchemaGenerator();
        final String globalSchema = schemaGenerator.generate(SimpleGlobalApplicationConfig.class);
        schemaGenerator.writeToFile(globalSchema, Runner.GLOBAL_SCHEMA_FILE);
        final String serviceApplicationConfig = schemaGenerator.generate(ApplicationConfig.class);
        schemaGenerator.writeToFile(serviceApplicationConfig, Runner.REST_ADAPTER_SCHEMA_JSON);
    }

    private static void createSchemaDirectory() throws URISyntaxException {
        // Resolves the classpath root; the URL is null when the class loader has no such resource,
        // and that case is reported as an illegal state.
        final URL url = LoaderUtil.getClassLoader().getResource("./");

        if (url == null) {
            throw new IllegalStateException("Failed to find path for resources");
        }

        // Going through a URI turns the URL into a file system path, and this throws
        // URISyntaxException if the URL is not a valid URI.
        final File schemaDirectory =
            new File(Paths.get(url.toURI()).toString(), Runner.SCHEMA_FILES_DIR);

        if (!schemaDirectory.exists()) {
            // mkdir creates only the last level, whose parent is the resource root found above; an
            // existing directory is left unchanged.
            if (!schemaDirectory.mkdir()) {
                throw new IllegalStateException("Failed to create schema directory: " + Runner.SCHEMA_FILES_DIR);
            }
        }
    }

}
