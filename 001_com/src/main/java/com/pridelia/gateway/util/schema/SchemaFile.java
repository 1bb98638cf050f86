/*
 * Holds the bare file names of the six JSON schema resources as string constants, in one holder
 * class that has no state or behaviour.
 */
package com.pridelia.gateway.util.schema;

/**
 * Selection of strings representing the names of Schema files.
 */
public final class SchemaFile {
    public static final String APPLICATION_CONFIG_SCHEMA_FILE = "applicationConfigSchema.json";
    public static final String SHARED_CONFIG_SCHEMA_FILE = "sharedConfigSchema.json";
    public static final String POLLING_SOURCE_SERVICE_CONFIG_SCHEMA_FILE = "pollingSourceServiceConfigSchema.json";
    public static final String STREAMING_SOURCE_SERVICE_CONFIG_SCHEMA_FILE = "streamingSourceServiceConfigSchema.json";
    public static final String SINK_SERVICE_CONFIG_SCHEMA_FILE = "sinkServiceConfigSchema.json";
    public static final String HYBRID_SERVICE_CONFIG_SCHEMA_FILE = "hybridServiceConfigSchema.json";


    /**
     * The private constructor stops instantiation, so the names are reached only through the
     * static constants.
     */
    private SchemaFile() {
    }

}
