package com.pridelia.gateway.services;

import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfig;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.pridelia.gateway.services.sharedconfig.SharedConfigService;
import com.pridelia.gateway.util.Util;
import com.dortaria.diffusion.gateway.Gateway;

/**
 * Instantiates instances of {@link GatewayService}
 * @param <T> The type of {@link ServiceCoreConfiguration} which the service use as configuration
 *
 */
public abstract class ServiceFactory<T extends ServiceCoreConfiguration> {
    /**
     * This register is used only to look up shared configurations by name.
     */
    private final SharedConfigRegister sharedConfigRegister;

    /**
     * @param sharedConfigRegister register to retrieve shared configurations from
     */
    public ServiceFactory(SharedConfigRegister sharedConfigRegister) {
        this.sharedConfigRegister = sharedConfigRegister;
    }

    /**
     * Requests the service to be created with given parameters
     * @param serviceName name of the service to be created
     * @param description description of the service
     * @param serviceConfig configuration object for the service
     * @param serviceType service type of the service
     * @param requestStream request stream of the service for request processing
     * @return instance of {@link GatewayService} instantiated by the factory
     */
    public abstract GatewayService<T> create(
        String serviceName,
        String description,
        T serviceConfig,
        ServiceType serviceType,
        Gateway.RequestStream requestStream);

    /**
     * Retrieves the shared configuration with the given name. Throws an exception if no such shared config found.
     * @param sharedConfigName name of the shared config
     * @return the retrieved shared configuration
     */
    protected SharedConfig getSharedConfig(String sharedConfigName) {
        if (Util.isBlank(sharedConfigName)) {
            return null;
        }

        SharedConfigService sharedConfigService = sharedConfigRegister.getFrameworkService(sharedConfigName);
        if (sharedConfigService == null) {
            throw new IllegalStateException("SharedConfig with name " + sharedConfigName + " not found");
        }
        return sharedConfigService.getSharedConfig();
    }
}
