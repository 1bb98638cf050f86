/*
 * Creates, starts and shuts down the gateway framework for an application and hands out the
 * builders that applications use to describe themselves and their services. Its shared objects
 * form a chain built in order: a bootstrap configuration handler, an extension directory class
 * loader derived from it, a payload converter library using that loader, and a converter factory
 * over the library. Starting wraps that chain in a PicoContainer-based loader and starts a new
 * framework; shutdown and a failed start clear the chain so the next start rebuilds it from the
 * bootstrap configuration. The instance monitor guards this state.
 */
package com.pridelia.gateway;

import com.pridelia.gateway.classloader.ExtDirectoryClassLoaderProvider;
import com.pridelia.gateway.config.BootstrapConfigHandler;
import com.pridelia.gateway.converters.AllowedPayloadConverterProvider;
import com.pridelia.gateway.converters.ConverterFactory;
import com.pridelia.gateway.converters.ConverterFactoryImpl;
import com.pridelia.gateway.converters.NonParameterisedConverterFactory;
import com.pridelia.gateway.converters.ParameterisedConverterFactory;
import com.pridelia.gateway.converters.PayloadConverterLibrary;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayFramework;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.picocontainer.PicoBuilder;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods for starting a framework with an implementation for source and sink
 * services.
 */
@ThreadSafe
public final class FrameworkImplementation
    implements DiffusionGatewayFramework.Implementation {

    private static final Logger LOG = LoggerFactory.getLogger(FrameworkImplementation.class);

    /**
     * Field initialisers run in textual order, so each of these four fields can use the one above
     * it; reset repeats the same steps in the same order.
     */
    @GuardedBy("this") private BootstrapConfigHandler bootstrapConfigHandler =
        new BootstrapConfigHandler();
    @GuardedBy("this") private ClassLoader extDirectoryClassLoader =
        ExtDirectoryClassLoaderProvider.get(bootstrapConfigHandler);
    @GuardedBy("this") private PayloadConverterLibrary payloadConverterLibrary =
        new PayloadConverterLibrary(extDirectoryClassLoader);
    @GuardedBy("this") private ConverterFactory theConverterFactory =
        new ConverterFactoryImpl(new ParameterisedConverterFactory(payloadConverterLibrary),
            new NonParameterisedConverterFactory(payloadConverterLibrary),
            payloadConverterLibrary, new AllowedPayloadConverterProvider());
    @GuardedBy("this") private GatewayFrameworkImpl framework;


    @Override
    public synchronized GatewayFramework start(GatewayApplication application)
        throws ApplicationInitializationException {

        // A second start returns the running framework and ignores the new application, unless the
        // system property diffusion.gateway.framework.testoverride is set to true, in which case a
        // fresh framework is started and replaces it.
        if (!Boolean.getBoolean("diffusion.gateway.framework.testoverride") && framework != null) {
            LOG.info("The framework is already started");
            return framework;
        }
        // A null factory marks objects cleared by shutdown or a failed start, so the whole chain
        // is rebuilt before use.
        if (theConverterFactory == null) {
            reset();
        }

        // The container caches components, so each is created once, and supports locking,
        // constructor injection and lifecycle.
        GatewayFrameworkLoader gatewayFrameworkLoader =
            new GatewayFrameworkLoader(
                new PicoBuilder()
                    .withLocking()
                    .withCaching()
                    .withConstructorInjection()
                    .withLifecycle()
                    .build(),
                    new ObjectMapper(),
                    bootstrapConfigHandler,
                    extDirectoryClassLoader,
                    theConverterFactory);

        return start(application, gatewayFrameworkLoader);

    }

    /**
     * The public start calls this while holding the instance lock; only on success does the new
     * framework become the one later starts return and shutdown stops.
     */
    GatewayFramework start(GatewayApplication application,
                           GatewayFrameworkLoader gatewayFrameworkLoader) {

        if (theConverterFactory == null) {
            reset();
        }

        final GatewayFrameworkImpl newFramework = new GatewayFrameworkImpl(gatewayFrameworkLoader);

        try {
            newFramework.initialize(Objects.requireNonNull(application, "application is null"));
            newFramework.start();
        }
        catch (RuntimeException ex) {
            // As after shutdown, the next start rebuilds the objects from the bootstrap
            // configuration, which may name another configuration file.
            theConverterFactory = null;
            // The framework field is left as it was, so a failed start never replaces the current
            // framework with a half-started one.
            throw ex;
        }

        framework = newFramework;
        return framework;
    }

    @Override
    public GatewayApplication.ApplicationDetails.Builder newApplicationDetailsBuilder() {
        return new ApplicationDetailsBuilder();
    }

    /**
     * Reads the factory under the lock; between a completed shutdown or failed start and the next
     * start it is null, and that null is what the builder receives.
     */
    @Override
    public synchronized SourceHandler.SourceServiceProperties.Builder newSourceServicePropertiesBuilder() {
        return new SourceServicePropertiesBuilder(theConverterFactory);
    }

    @Override
    public synchronized SinkHandler.SinkServiceProperties.Builder newSinkServicePropertiesBuilder() {
        return new SinkServicePropertiesBuilder(theConverterFactory);
    }

    @Override
    public CompletableFuture<?> shutdown() {
        final GatewayFrameworkImpl running;
        synchronized (this) {
            running = framework;
        }
        // Not under the lock: closing the session waits for callbacks that may use the builders
        if (running != null) {
            // The lambda's this is this instance, so clearing takes the same monitor as start.
            // whenComplete runs whether shutdown succeeded or failed, and the returned future
            // completes only after the fields are cleared, so a start chained on it rebuilds
            // everything.
            return running.shutdown().whenComplete((res, ex) -> {
                synchronized (this) {
                    framework = null;
                    theConverterFactory = null;
                    payloadConverterLibrary = null;
                    extDirectoryClassLoader = null;
                    bootstrapConfigHandler = null;
                }
            });
        }
        // With nothing running, an already completed future is returned and no state is cleared.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public String mapDiffusionTopic(
        String sourcePath,
        String mappingFunction) {

        // Takes no lock, since it reads none of this instance's fields.
        return DiffusionPathMapper.mapDiffusionTopic(sourcePath, mappingFunction);
    }

    /**
     * Reset this framework related objects to common pristine state
     */
    void reset() {
        bootstrapConfigHandler = new BootstrapConfigHandler();
        extDirectoryClassLoader = ExtDirectoryClassLoaderProvider.get(bootstrapConfigHandler);
        payloadConverterLibrary = new PayloadConverterLibrary(extDirectoryClassLoader);
        theConverterFactory = new ConverterFactoryImpl(new ParameterisedConverterFactory(payloadConverterLibrary),
                new NonParameterisedConverterFactory(payloadConverterLibrary),
                payloadConverterLibrary, new AllowedPayloadConverterProvider());
    }
}
