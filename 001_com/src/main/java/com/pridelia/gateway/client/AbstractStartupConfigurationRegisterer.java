/*
 * Performs the first registration of a service request stream with the gateway. When the server
 * returns a registration, its configuration goes through getFinalConfiguration and is converted to
 * the latest ApplicationConfiguration model. The result is stored in the ConfigRegister when
 * non-null and is used to register services. The registration is then completed with every service
 * known to the aggregator. Conversion and registration failures are rethrown as
 * ApplicationConfigurationException, which AbstractServiceRequestStream answers by invoking a
 * shutdown.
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

@NotThreadSafe
public abstract class AbstractStartupConfigurationRegisterer
        implements StartupConfigurationRegisterer {

    private static final Logger LOG =
            LoggerFactory.getLogger(AbstractStartupConfigurationRegisterer.class);

    private final ServiceStartUpHandler serviceStartUpHandler;
    private final ServiceRegistersAggregator serviceRegistersAggregator;
    private final LatestConfigConverter latestConfigConverter;
    private final ConfigRegister configRegister;

    public AbstractStartupConfigurationRegisterer(ServiceStartUpHandler serviceStartUpHandler,
                ServiceRegistersAggregator serviceRegistersAggregator,
                LatestConfigConverter latestConfigConverter,
                ConfigRegister configRegister) {
        this.serviceStartUpHandler = serviceStartUpHandler;
        this.serviceRegistersAggregator = serviceRegistersAggregator;
        this.latestConfigConverter = latestConfigConverter;
        this.configRegister = configRegister;
    }

    @Override
    public final CompletableFuture<?> register(
            Gateway.ServiceRequestStream serviceRequestStream,
            Gateway gateway,
            List<Gateway.ServiceType> serviceTypes) {

        // Exceptions thrown inside thenAccept do not reach the caller of register directly; they
        // complete the returned future exceptionally, wrapped in a CompletionException.
        return gateway
                .register(serviceRequestStream, serviceTypes)
                .thenAccept(serviceRegistration -> {
                    ApplicationConfiguration applicationConfiguration;

                    try {
                        applicationConfiguration =
                                latestConfigConverter.convert(
                                        getFinalConfiguration(
                                                serviceRegistration.getConfiguration()));
                        // A null conversion result leaves the register's current configuration in
                        // place but is still passed to registerService.
                        if (applicationConfiguration != null) {
                            configRegister
                                    .setApplicationConfiguration(applicationConfiguration);
                        }

                        registerService(applicationConfiguration, serviceRegistration);
                        LOG.info("Gateway client registration with server has completed.");
                    } catch(JsonProcessingException ex) {
                        // Wrapped in an unchecked exception because the lambda cannot throw the
                        // checked JsonProcessingException.
                        throw new ApplicationConfigurationException("Failed to register services", ex);
                    }
                });
    }

    private void registerService(ApplicationConfiguration configuration,
                                 Gateway.ServiceRegistration serviceRegistration) {

        try {
            serviceStartUpHandler.registerServices(configuration);

            // Completion happens only after services are registered, so the server receives the
            // full service list; if registration throws, complete is never called.
            serviceRegistration.complete(
                    serviceRegistersAggregator.getAllServices());
        } catch (JsonProcessingException | InvalidConfigurationException | PersistenceException ex) {
            throw new ApplicationConfigurationException("Failed to register services", ex);
        }
    }

}
