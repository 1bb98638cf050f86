/*
 * Base for the gateway's service request stream. register obtains the Gateway feature from a
 * session and registers this stream with it; configuration and status requests from the server are
 * answered from shared registers. The first register call, or the first after setInitialStartup,
 * hands registration to the StartupConfigurationRegisterer and then saves the schema and
 * configuration back to the server. A configuration failure on that path triggers a shutdown
 * through the operations handler. Later calls re-register the same service types, complete
 * registration with all known services, subscribe the value cache and resume services. The Gateway
 * from the latest register call is kept for subclasses.
 */
package com.pridelia.gateway.client;

import com.pridelia.gateway.cache.DiffusionValueCacheProvider;
import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.HiddenFieldHandler;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.operations.OperationType;
import com.pridelia.gateway.operations.OperationsHandler;
import com.pridelia.gateway.services.ServiceRegistersAggregator;
import com.pridelia.gateway.services.ServiceTypeRegister;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public abstract class AbstractServiceRequestStream implements Gateway.ServiceRequestStream {

    private static final Logger LOG =
            LoggerFactory.getLogger(AbstractServiceRequestStream.class);

    private final ConfigRegister configRegister;
    private final ServiceRegistersAggregator serviceRegistersAggregator;
    private final ServiceTypeRegister serviceTypeRegister;
    /**
     * True until a register call takes the startup path; compareAndSet lets that path run once per
     * reset, and setInitialStartup re-arms it.
     */
    private final AtomicBoolean initialStartup = new AtomicBoolean(true);
    private final StartupConfigurationRegisterer startupConfigurationRegisterer;
    private final OperationsHandler operationsHandler;
    private final HiddenFieldHandler hiddenFieldHandler;
    private final DiffusionValueCacheProvider diffusionValueCacheProvider;

    /**
     * Replaced on every register call; getGateway returns null before the first one.
     */
    @GuardedBy("this")
    private Gateway gateway;

    public AbstractServiceRequestStream(ConfigRegister configRegister,
                                        ServiceRegistersAggregator serviceRegistersAggregator,
                                        ServiceTypeRegister serviceTypeRegister,
                                        StartupConfigurationRegisterer startupConfigurationRegisterer,
                                        OperationsHandler operationsHandler,
                                        HiddenFieldHandler hiddenFieldHandler,
                                        DiffusionValueCacheProvider diffusionValueCacheProvider) {
        this.configRegister = configRegister;
        this.serviceRegistersAggregator = serviceRegistersAggregator;
        this.serviceTypeRegister = serviceTypeRegister;
        this.startupConfigurationRegisterer = startupConfigurationRegisterer;
        this.operationsHandler = operationsHandler;
        this.hiddenFieldHandler = hiddenFieldHandler;
        this.diffusionValueCacheProvider = diffusionValueCacheProvider;
    }

    public final CompletableFuture<?> register(Session session) {
        LOG.debug("Registering with server");

        // The feature comes from the session passed in, so after a new session is supplied, all
        // later calls go through that session.
        this.gateway = session.feature(Gateway.class);

        final List<Gateway.ServiceType> serviceTypes = serviceTypeRegister.getAll();

        // E.g. first call: the flag goes from true to false and the startup path runs; second
        // call: compareAndSet fails and control falls through to plain re-registration.
        if (initialStartup.compareAndSet(true, false)) {
            return startupConfigurationRegisterer
                    .register(this, this.gateway, serviceTypes)
                    .thenCompose(x -> gateway
                            .saveConfiguration(
                                    configRegister.getSchema(),
                                    configRegister.getConfig()))
                    .whenComplete((result, ex) -> {
                        // The exception seen by whenComplete may be a CompletionException wrapping
                        // the original, so both it and its cause are checked. Other failures cause
                        // no shutdown but still fail the returned future.
                        if (ex instanceof ApplicationConfigurationException ||
                            (ex != null && ex.getCause() instanceof ApplicationConfigurationException)) {
                            operationsHandler.invoke(OperationType.SHUTDOWN.name(), "");
                        }
                    });
        }

        // Each stage starts only after the previous one completes: register, complete with all
        // services, subscribe the cache, resume with reason CONNECTED.
        return gateway
                .register(this, serviceTypes)
                .thenAccept(serviceRegistration -> serviceRegistration.complete(
                        serviceRegistersAggregator.getAllServices()))
                .thenCompose(x -> diffusionValueCacheProvider
                    .subscribeDiffusionTopicsForCache()
                    .exceptionally(ex -> {
                        // A failed cache subscription is logged and swallowed so services are
                        // still resumed; failures in registration or resuming still fail the
                        // returned future.
                        LOG.error("Failed to initialize Diffusion value cache", ex);
                        return null;
                    }))
                .thenCompose(
                    x -> serviceRegistersAggregator
                    .resumeServices(
                        ServiceHandler.ResumeReason.CONNECTED))
                .whenComplete((result, ex) -> {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Gateway service re-registration complete.");
                    }
                });
    }

    @Override
    public final void getConfiguration(Gateway.ConfigurationResponder responder) {

        // The configuration passes through hideApplicationConfigurationHiddenFields before it is
        // sent; the schema is sent unchanged.
        responder.respond(
                configRegister.getSchema(),
                hiddenFieldHandler
                        .hideApplicationConfigurationHiddenFields(
                                configRegister.getConfig()));
    }

    @Override
    public final void getStatus(Gateway.StatusResponder statusResponder) {
        statusResponder.respond(
                serviceRegistersAggregator.getStatuses());
    }

    @Override
    public final void onClose() {
        LOG.debug("ServiceRequestStream is closed");
    }

    @Override
    public final void onError(ErrorReason errorReason) {
        LOG.info("Error occurred in ServiceRequestStream {}", errorReason);
    }

    protected final ConfigRegister getConfigRegister() {
        return configRegister;
    }

    protected final ServiceTypeRegister getServiceTypeRegister() {
        return serviceTypeRegister;
    }

    protected final Gateway getGateway() {
        return gateway;
    }

    protected final OperationsHandler getOperationsHandler() {
        return operationsHandler;
    }

    /**
     * Package-private; makes the next register call take the startup path again.
     */
    void setInitialStartup() {
        initialStartup.set(true);
    }
}
