/*
 * Specializes the generic service register for sink services. The constructor passes the sink
 * factory, the config register and the secrets register to the base register. The one
 * sink-specific step is turning a service's name, description, type name and core config into a
 * stored configuration object.
 */
package com.pridelia.gateway.services.sink;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.SinkServiceConfiguration;
import com.pridelia.gateway.config.model.latest.SinkServiceCoreConfig;
import com.pridelia.gateway.services.ServiceRegister;

import net.jcip.annotations.ThreadSafe;

/**
 * Stores details of the {@link SinkService} including the
 * {@link ServiceConfiguration} for the service and the {@link
 * SinkService}.
 */
@ThreadSafe
public final class SinkServiceRegister extends ServiceRegister<SinkServiceCoreConfig> {

    public SinkServiceRegister(
        final SinkServiceFactory sinkServiceFactory,
        final ConfigRegister configRegister,
        final ConfigSecretsRegister configSecretsRegister) {
        super(sinkServiceFactory, configRegister, configSecretsRegister);
    }

    @Override
    public ServiceConfiguration createServiceConfig(
        final String serviceName,
        final String serviceDesc,
        final String serviceTypeName,
        final SinkServiceCoreConfig sinkServiceConfiguration) {
        // Produces the sink-specific configuration type, so the base register can store sink
        // services without knowing that concrete class.
        return SinkServiceConfiguration.builder()
            .name(serviceName)
            .serviceTypeName(serviceTypeName)
            .description(serviceDesc)
            .config(sinkServiceConfiguration)
            .build();
    }
}
