/*
 * Drives a gateway application through two synchronized phases that must run in order. initialize
 * stores the application and prepares everything through the loader. start then blocks on the
 * application's start future, followed by the server connection future. The application field is
 * shared by both phases under the instance lock, and start calls it, so initialize has to run
 * first. A failed awaited future surfaces as ApplicationInitializationException, and start then
 * also shuts the loader down before rethrowing.
 */
package com.pridelia.gateway;

import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayFramework;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfigType;
import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;
import com.pridelia.gateway.services.ServiceTypeRegister;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A running framework. {@link #initialize} loads the configuration and prepares the components
 * through the {@link GatewayFrameworkLoader}, registers the application's service and sharedConfig
 * types and initializes the application; {@link #start} starts the application, opens the
 * session with the server (which registers the gateway and starts the services) and installs the
 * shutdown hook.
 */
@ThreadSafe
final class GatewayFrameworkImpl implements GatewayFramework {

    private static final Logger LOG = LoggerFactory.getLogger(GatewayFrameworkImpl.class);

    private final GatewayFrameworkLoader loader;

    @GuardedBy("this")
    private GatewayApplication application;

    GatewayFrameworkImpl(GatewayFrameworkLoader loader) {
        this.loader = loader;
    }

    /**
     * Loads the configuration, registers the types and initializes the application.
     *
     * @param gatewayApplication the application
     * @throws ApplicationInitializationException if any step fails
     */
    synchronized void initialize(GatewayApplication gatewayApplication) {
        // Set before any step that can fail, so the field keeps the application even when
        // initialization throws.
        this.application = gatewayApplication;
        try {
            loader.setApplication(gatewayApplication);
            // The loader is given the application before it starts; registration and the context
            // below then read from the started loader.
            loader.start();
            registerTypes(gatewayApplication.getApplicationDetails());
            gatewayApplication.initialize(new ApplicationContextImpl(
                loader.getIdentifier(),
                loader.isMetricsEnabled(),
                loader.getGlobalApplicationConfig(),
                loader.getExecutorService()));
        }
        catch (ApplicationInitializationException ex) {
            // Passed through unchanged so the RuntimeException clause below does not wrap it a
            // second time.
            throw ex;
        }
        catch (RuntimeException ex) {
            // Any other unchecked failure from the loader, registration or the application is
            // wrapped, keeping it as the cause.
            throw new ApplicationInitializationException("Failed to initialize the application", ex);
        }
    }

    /**
     * Starts the application and connects to the server.
     *
     * @throws ApplicationInitializationException if the application does not start or the session
     *         cannot be opened
     */
    synchronized void start() {
        try {
            // The server connection is attempted only once the application's start has completed;
            // a null future from the application counts as done.
            await(application.start(), "Failed to start the application");
            await(loader.initializeDiffusionClient(), "Failed to connect to the Diffusion server");
        }
        catch (ApplicationInitializationException ex) {
            LOG.error("Failed to start the application", ex);
            // Shutdown is started without waiting on its future, and the shutdown hook below is
            // never installed.
            loader.shutdown();
            throw ex;
        }
        loader.setRuntimeShutdownHook();
        LOG.info("Gateway application started");
    }

    @Override
    public CompletableFuture<?> shutdown() {
        // Not synchronized, so it does not wait for an initialize or start in progress on another
        // thread.
        return loader.shutdown();
    }

    private void registerTypes(GatewayApplication.ApplicationDetails applicationDetails) {
        final ServiceTypeRegister serviceTypeRegister = loader.getInstance(ServiceTypeRegister.class);
        final ObjectMapper objectMapper = loader.getInstance(ObjectMapper.class);

        // SharedConfig types are registered before service types; a service mode outside the four
        // cases stops registration with IllegalStateException, which initialize then wraps.
        for (SharedConfigType sharedConfigType : applicationDetails.getSharedConfigTypes()) {
            serviceTypeRegister.registerSharedConfigType(objectMapper, sharedConfigType);
        }
        for (ServiceType serviceType : applicationDetails.getServiceTypes()) {
            switch (serviceType.getMode()) {
                case POLLING_SOURCE:
                    serviceTypeRegister.registerPollingSourceServiceType(objectMapper, serviceType);
                    break;
                case STREAMING_SOURCE:
                    serviceTypeRegister.registerStreamingSourceServiceType(objectMapper, serviceType);
                    break;
                case SINK:
                    serviceTypeRegister.registerSinkServiceType(objectMapper, serviceType);
                    break;
                case HYBRID:
                    serviceTypeRegister.registerHybridServiceType(objectMapper, serviceType);
                    break;
                default:
                    throw new IllegalStateException(serviceType.getMode() + " is not supported");
            }
        }
    }

    /**
     * Waits with no timeout and treats a null future as already complete.
     */
    private static void await(CompletableFuture<?> future, String message) {
        if (future == null) {
            return;
        }
        try {
            future.get();
        }
        catch (InterruptedException ex) {
            // Restores the interrupt flag that get cleared when it threw, so callers further up
            // can still see it.
            Thread.currentThread().interrupt();
            throw new ApplicationInitializationException(message, ex);
        }
        catch (ExecutionException ex) {
            // Unwraps the future's own failure as the cause, so the message is paired with the
            // real error rather than the ExecutionException.
            throw new ApplicationInitializationException(message, ex.getCause());
        }
    }
}
