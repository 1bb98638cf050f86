package com.pridelia.gateway.framework;

import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CompletableFuture;

/**
 * Entry point of the gateway framework: starts a {@link GatewayApplication} and creates the
 * builders applications use.
 * <P>
 * The implementation is loaded by class name when this class is first used.
 */
public enum DiffusionGatewayFramework {
    /**
     * The instance holding the framework implementation.
     */
    IMPLEMENTATION;

    /**
     * Framework implementation API.
     */
    public interface Implementation {

        /**
         * Starts the framework with an application.
         *
         * @param application the application
         * @return the running framework
         * @throws ApplicationInitializationException if the application cannot be started
         */
        GatewayFramework start(GatewayApplication application) throws ApplicationInitializationException;

        /**
         * Creates a builder of application details.
         *
         * @return a new builder
         */
        GatewayApplication.ApplicationDetails.Builder newApplicationDetailsBuilder();

        /**
         * Creates a builder of source service properties.
         *
         * @return a new builder
         */
        SourceHandler.SourceServiceProperties.Builder newSourceServicePropertiesBuilder();

        /**
         * Creates a builder of sink service properties.
         *
         * @return a new builder
         */
        SinkHandler.SinkServiceProperties.Builder newSinkServicePropertiesBuilder();

        /**
         * Shuts down the running framework, if any.
         *
         * @return future, completed when the framework has shut down
         */
        CompletableFuture<?> shutdown();

        /**
         * Maps a topic path with a mapping function.
         *
         * @param sourcePath the topic path
         * @param mappingFunction the mapping function
         * @return the mapped topic path
         */
        String mapDiffusionTopic(String sourcePath, String mappingFunction);
    }

    /**
     * The loaded implementation.
     */
    private final Implementation delegate;

    /**
     * Runs once, when the enum is first used. If it throws, that use fails with
     * ExceptionInInitializerError and every later use with NoClassDefFoundError.
     */
    DiffusionGatewayFramework() {
        // Looked up by name so this API does not depend on the implementation classes.
        final String implementation = "com.pridelia.gateway.FrameworkImplementation";
        try {
            // The class must be visible to this class's loader. It needs a no-argument constructor
            // accessible from here. A class that does not implement Implementation fails in
            // asSubclass with a ClassCastException, which is not wrapped.
            delegate = getClass()
                .getClassLoader()
                .loadClass(implementation)
                .asSubclass(Implementation.class)
                .getDeclaredConstructor()
                .newInstance();
        }
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException
            | NoSuchMethodException | InvocationTargetException ex) {
            // Checked reflection failures are wrapped unchecked. For InvocationTargetException the
            // constructor's own exception is the cause's cause.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Starts the framework with an application. If the framework is already running, the
     * running framework is returned.
     *
     * @param application the application
     * @return the running framework
     * @throws ApplicationInitializationException if the application cannot be started
     */
    public static GatewayFramework start(GatewayApplication application)
        throws ApplicationInitializationException {
        // All static methods delegate to the one instance, so there is one implementation per
        // class loader and the first call of any of them loads it.
        return IMPLEMENTATION.delegate.start(application);
    }

    /**
     * Creates a builder of application details.
     *
     * @return a new builder
     */
    public static GatewayApplication.ApplicationDetails.Builder newApplicationDetailsBuilder() {
        return IMPLEMENTATION.delegate.newApplicationDetailsBuilder();
    }

    /**
     * Creates a builder of source service properties.
     *
     * @return a new builder
     */
    public static SourceHandler.SourceServiceProperties.Builder newSourceServicePropertiesBuilder() {
        return IMPLEMENTATION.delegate.newSourceServicePropertiesBuilder();
    }

    /**
     * Creates a builder of sink service properties.
     *
     * @return a new builder
     */
    public static SinkHandler.SinkServiceProperties.Builder newSinkServicePropertiesBuilder() {
        return IMPLEMENTATION.delegate.newSinkServicePropertiesBuilder();
    }

    /**
     * Shuts down the running framework, if any.
     *
     * @return future, completed when the framework has shut down
     */
    public static CompletableFuture<?> shutdown() {
        return IMPLEMENTATION.delegate.shutdown();
    }

    /**
     * Maps a topic path with a mapping function, whose {@code path(ix)} and
     * {@code path(ix,len)} terms are replaced by components of the topic path.
     *
     * @param sourcePath the topic path
     * @param mappingFunction the mapping function
     * @return the mapped topic path
     * @throws IllegalArgumentException if an argument is null or invalid
     * @throws java.util.NoSuchElementException if the topic path does not fit the mapping
     *         function
     */
    public static String mapDiffusionTopic(String sourcePath, String mappingFunction) {
        // Argument checks and path matching happen in the implementation. The exceptions
        // documented above come from there.
        return IMPLEMENTATION.delegate.mapDiffusionTopic(sourcePath, mappingFunction);
    }
}
