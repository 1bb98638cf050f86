package com.pridelia.gateway.framework;

import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

/**
 * An application run by the gateway framework. Start it with
 * {@link DiffusionGatewayFramework#start(GatewayApplication)}.
 * <P>
 * The framework calls {@link #getApplicationDetails()}, then
 * {@link #initializeGatewayMeterRegistry(Map)}, {@link #initialize(ApplicationContext)} and
 * {@link #start()}, and then one of the {@code add} methods for each service of a type the
 * application declared. An application overrides the {@code add} methods of the service modes
 * it declares; the others throw {@link InvalidConfigurationException}.
 */
public interface GatewayApplication {

    /**
     * Returns the details of the application: its type, configuration version and the service
     * and shared configuration types it supports. Create them with
     * {@link DiffusionGatewayFramework#newApplicationDetailsBuilder()}.
     *
     * @return the application details
     * @throws ApplicationConfigurationException if the details are invalid
     */
    ApplicationDetails getApplicationDetails() throws ApplicationConfigurationException;

    /**
     * Initializes the application.
     *
     * @param applicationContext the application context
     * @throws ApplicationConfigurationException if the application cannot be initialized
     */
    void initialize(ApplicationContext applicationContext) throws ApplicationConfigurationException;

    /**
     * Starts the application.
     *
     * @return future, completed when the application has started
     */
    CompletableFuture<?> start();

    /**
     * Stops the application, after all its services have been stopped.
     *
     * @return future, completed when the application has stopped
     */
    CompletableFuture<?> stop();

    /**
     * Returns the meter registry the framework records its metrics in.
     *
     * @param globalApplicationConfiguration the global application configuration, or null if
     *        metrics are disabled
     * @return the gateway meter registry, or null if the application does not support metrics
     */
    default GatewayMeterRegistry initializeGatewayMeterRegistry(
        Map<String, Object> globalApplicationConfiguration) {
        // Returning null means the application supplies no gateway meter registry. An override
        // that supplies one must accept a null argument, which is passed when metrics are
        // disabled.
        return null;
    }

    /**
     * Creates the handler of a streaming source service.
     *
     * @param serviceDefinition the service definition
     * @param publisher the publisher for the service
     * @param stateHandler the state handler of the service
     * @return the handler
     * @throws InvalidConfigurationException if the service configuration is invalid, or the
     *         application does not support streaming source services
     */
    default StreamingSourceHandler addStreamingSource(
        ServiceDefinition serviceDefinition,
        Publisher publisher,
        StateHandler stateHandler) throws InvalidConfigurationException {
        // Reached when a service type was declared with this mode in getApplicationDetails but
        // this method was not overridden. Declared modes and overrides must match.
        throw unsupported(serviceDefinition, ServiceMode.STREAMING_SOURCE);
    }

    /**
     * Creates the handler of a polling source service.
     *
     * @param serviceDefinition the service definition
     * @param publisher the publisher for the service
     * @param stateHandler the state handler of the service
     * @return the handler
     * @throws InvalidConfigurationException if the service configuration is invalid, or the
     *         application does not support polling source services
     */
    default PollingSourceHandler addPollingSource(
        ServiceDefinition serviceDefinition,
        Publisher publisher,
        StateHandler stateHandler) throws InvalidConfigurationException {
        // As for streaming sources: declaring a polling source type requires overriding this
        // method.
        throw unsupported(serviceDefinition, ServiceMode.POLLING_SOURCE);
    }

    /**
     * Creates the handler of a sink service.
     *
     * @param serviceDefinition the service definition
     * @param subscriber the subscriber for the service
     * @param stateHandler the state handler of the service
     * @return the handler
     * @throws InvalidConfigurationException if the service configuration is invalid, or the
     *         application does not support sink services
     */
    default SinkHandler<?> addSink(
        ServiceDefinition serviceDefinition,
        Subscriber subscriber,
        StateHandler stateHandler) throws InvalidConfigurationException {
        // Declaring a sink type requires overriding this method, or every sink service fails with
        // this exception.
        throw unsupported(serviceDefinition, ServiceMode.SINK);
    }

    /**
     * Creates the handler of a hybrid service.
     *
     * @param serviceDefinition the service definition
     * @param publisher the publisher for the service
     * @param subscriber the subscriber for the service
     * @param stateHandler the state handler of the service
     * @return the handler
     * @throws InvalidConfigurationException if the service configuration is invalid, or the
     *         application does not support hybrid services
     */
    default HybridHandler<?> addHybrid(
        ServiceDefinition serviceDefinition,
        Publisher publisher,
        Subscriber subscriber,
        StateHandler stateHandler) throws InvalidConfigurationException {
        // Declaring a hybrid type requires overriding this method, which receives both a publisher
        // and a subscriber.
        throw unsupported(serviceDefinition, ServiceMode.HYBRID);
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw unsupported(...)".
     * That lets the compiler see the default methods never return normally. Being private, it is
     * not part of the application API.
     */
    private static InvalidConfigurationException unsupported(
        ServiceDefinition serviceDefinition,
        ServiceMode mode) {
        // The message names the mode and the requesting service, e.g. service 'orders'. A null
        // service definition fails here with NullPointerException before any exception is built.
        return new InvalidConfigurationException(
            "The application does not support " + mode + " services, requested by service '"
                + serviceDefinition.getServiceName() + "'");
    }

    /**
     * The details of an application.
     */
    interface ApplicationDetails {

        /**
         * Returns the type of the application.
         *
         * @return the application type
         */
        String getApplicationType();

        /**
         * Returns the JSON schema of the global application configuration.
         *
         * @return the JSON schema text
         */
        String getGlobalSchema();

        /**
         * Returns the version of the application configuration format.
         *
         * @return the configuration version
         */
        int getConfigurationVersion();

        /**
         * Returns the service types the application supports, in the order they were added.
         *
         * @return the service types
         */
        List<ServiceType> getServiceTypes();

        /**
         * Returns the shared configuration types the application supports, in the order they
         * were added.
         *
         * @return the shared configuration types
         */
        List<SharedConfigType> getSharedConfigTypes();

        /**
         * Builder of {@link ApplicationDetails}.
         * <P>
         * Configuration upgrade functions take the version of a configuration and its
         * application-specific part, and return that part upgraded to the next version.
         */
        interface Builder {

            /**
             * Sets the JSON schema of the global application configuration.
             *
             * @param schema the JSON schema text; null means an empty schema
             * @return this builder
             * @throws ApplicationConfigurationException if the schema is invalid
             */
            Builder globalSchema(String schema) throws ApplicationConfigurationException;

            /**
             * Adds a service type.
             *
             * @param serviceTypeName the unique name of the service type
             * @param mode the mode of the services
             * @param description the description
             * @param schema the JSON schema of the service configuration; null means an empty
             *        schema
             * @return this builder
             * @throws ApplicationConfigurationException if the schema is invalid
             */
            Builder addServiceType(
                String serviceTypeName,
                ServiceMode mode,
                String description,
                String schema) throws ApplicationConfigurationException;

            /**
             * Adds a service type with a configuration upgrade function.
             *
             * @param serviceTypeName the unique name of the service type
             * @param mode the mode of the services
             * @param description the description
             * @param schema the JSON schema of the service configuration; null means an empty
             *        schema
             * @param configUpgradeFunction the upgrade function of the service configuration
             * @return this builder
             * @throws ApplicationConfigurationException if the schema is invalid
             */
            Builder addServiceType(
                String serviceTypeName,
                ServiceMode mode,
                String description,
                String schema,
                BiFunction<Integer, Map<String, Object>, Map<String, Object>> configUpgradeFunction)
                throws ApplicationConfigurationException;

            /**
             * Adds a shared configuration type.
             *
             * @param sharedConfigTypeName the unique name of the shared configuration type
             * @param description the description
             * @param schema the JSON schema of the shared configuration; null means an empty
             *        schema
             * @return this builder
             * @throws ApplicationConfigurationException if the schema is invalid
             */
            Builder addSharedConfigType(
                String sharedConfigTypeName,
                String description,
                String schema) throws ApplicationConfigurationException;

            /**
             * Adds a shared configuration type with a configuration upgrade function.
             *
             * @param sharedConfigTypeName the unique name of the shared configuration type
             * @param description the description
             * @param schema the JSON schema of the shared configuration; null means an empty
             *        schema
             * @param configUpgradeFunction the upgrade function of the shared configuration
             * @return this builder
             * @throws ApplicationConfigurationException if the schema is invalid
             */
            Builder addSharedConfigType(
                String sharedConfigTypeName,
                String description,
                String schema,
                BiFunction<Integer, Map<String, Object>, Map<String, Object>> configUpgradeFunction)
                throws ApplicationConfigurationException;

            /**
             * Sets the upgrade function of the global application configuration.
             *
             * @param globalConfigUpgradeFunction the upgrade function
             * @return this builder
             */
            Builder globalConfigUpgradeFunction(
                BiFunction<Integer, Map<String, Object>, Map<String, Object>> globalConfigUpgradeFunction);

            /**
             * Builds the application details. At least one service type must have been added.
             *
             * @param applicationType the application type
             * @param configurationVersion the version of the configuration format, not negative
             * @return the application details
             * @throws ApplicationConfigurationException if no service type was added
             */
            ApplicationDetails build(String applicationType, int configurationVersion)
                throws ApplicationConfigurationException;
        }
    }
}
