/*
 * Registers hybrid services. The hybrid service factory and the config and secrets registers are
 * passed to the generic ServiceRegister, and the only hybrid-specific step is supplied here:
 * turning a service name, description, type name and hybrid core config into a
 * HybridServiceConfiguration.
 */
package com.pridelia.gateway.services.hybrid;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.model.latest.HybridServiceConfiguration;
import com.pridelia.gateway.config.model.latest.HybridServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.services.ServiceRegister;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class HybridServiceRegister extends ServiceRegister<HybridServiceCoreConfig> {

    public HybridServiceRegister(
        final HybridServiceFactory hybridServiceFactory,
        final ConfigRegister configRegister,
        final ConfigSecretsRegister configSecretsRegister
    ) {
        super(hybridServiceFactory, configRegister, configSecretsRegister);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceConfiguration createServiceConfig(
        final String serviceName,
        final String serviceDesc,
        final String serviceTypeName,
        final HybridServiceCoreConfig hybridServiceConfiguration
    ) {
        // Each argument maps onto one builder field, with serviceDesc becoming the description;
        // nothing is validated or defaulted here.
        return HybridServiceConfiguration.builder()
            .name(serviceName)
            .serviceTypeName(serviceTypeName)
            .description(serviceDesc)
            .config(hybridServiceConfiguration)
            .build();
    }
}
