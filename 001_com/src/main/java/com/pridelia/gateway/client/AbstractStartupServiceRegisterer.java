/*
 * Registers the gateway client with the server and, once the server replies, turns the
 * configuration in that reply into an application configuration, stores it, then registers the
 * services and reports them back through the registration. All work after the server reply runs as
 * a dependent stage of the future from gateway.register, so a failure in any step completes the
 * returned future exceptionally instead of throwing to the caller.
 */
package com.pridelia.gateway.client;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.converter.LatestConfigConverter;
import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.pridelia.gateway.config.persistence.PersistenceException;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.ServiceRegistersAggregator;
import com.pridelia.gateway.services.ServiceStartUpHandler;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AbstractStartupServiceRegisterer registers with the server, takes the final configuration derived from the
 * configuration returned by the server, applies it and then registers the services.
 *
 */
@NotThreadSafe
public abstract class AbstractStartupServiceRegisterer implements StartupServiceRegisterer {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractStartupServiceRegisterer.class);

    private final ServiceStartUpHandler serviceStartUpHandler;
    private final ServiceRegistersAggregator serviceRegistersAggregator;
    private final LatestConfigConverter latestConfigConverter;
    private final ConfigRegister configRegister;

    /**
     * Constructor
     *
     * @param serviceStartUpHandler service startup handler
     * @param serviceRegistersAggregator service registry
     * @param latestConfigConverter latest configuration converter
     * @param configRegister configuration registry
     */
    public AbstractStartupServiceRegisterer(
            final ServiceStartUpHandler serviceStartUpHandler,
            final ServiceRegistersAggregator serviceRegistersAggregator,
            final LatestConfigConverter latestConfigConverter,
            final ConfigRegister configRegister) {
        this.serviceStartUpHandler = serviceStartUpHandler;
        this.serviceRegistersAggregator = serviceRegistersAggregator;
        this.latestConfigConverter = latestConfigConverter;
        this.configRegister = configRegister;
    }

    /**
     * @param serviceRequestStream servicerequeststream
     * @param gateway diffusion gateway
     * @param serviceTypes the supported service types
     *
     * @return future
     */
    @Override
    public final CompletableFuture<?> register(
            Gateway.ServiceRequestStream serviceRequestStream,
            Gateway gateway,
            List<Gateway.ServiceType> serviceTypes) {
        // The returned future completes only after the configuration and service steps inside
        // thenAccept have finished or failed, not when the server first replies.
        return gateway.register(serviceRequestStream, serviceTypes)
                      .thenAccept(serviceRegistration -> {
                          try {
                              // The server-supplied configuration first goes through
                              // getFinalConfiguration and is then converted by
                              // latestConfigConverter; the code allows the result to be null.
                              final ApplicationConfiguration applicationConfiguration =
                                      latestConfigConverter.convert(
                                              getFinalConfiguration(serviceRegistration.getConfiguration()));

                              // With a null configuration the config register is left unchanged,
                              // but the services are still registered below, receiving null.
                              if (applicationConfiguration != null) {
                                  configRegister.setApplicationConfiguration(applicationConfiguration);
                              }

                              registerService(applicationConfiguration, serviceRegistration);
                              LOG.info("Gateway client registration with server has completed.");
                          } catch (JsonProcessingException ex) {
                              // JsonProcessingException is checked and cannot escape the lambda,
                              // so it is wrapped in an unchecked exception, which makes the
                              // returned future complete exceptionally.
                              throw new ApplicationConfigurationException("Failed to register services", ex);
                          }
                      });
    }


    /**
     * Starts the services for the given configuration, then reports the full service list to the
     * server; any of the three checked failures is rethrown as ApplicationConfigurationException.
     */
    private void registerService(
            ApplicationConfiguration configuration,
            Gateway.ServiceRegistration serviceRegistration) {
        try {
            serviceStartUpHandler.registerServices(configuration);
            // Reached only when registerServices returns normally, so a failed start never reports
            // a service list to the server and the registration stays incomplete.
            serviceRegistration.complete(serviceRegistersAggregator.getAllServices());
        } catch (JsonProcessingException | InvalidConfigurationException | PersistenceException ex) {
            throw new ApplicationConfigurationException("Failed to register services", ex);
        }
    }
}
