/*
 * Binds the generic ServiceRequestHandlerImpl to SharedCoreConfig, so requests about shared
 * configs are served with whichever register and handler are passed in. It adds no behaviour of
 * its own; all request handling comes from the superclass, using the given register, handler and
 * object mapper.
 */
package com.pridelia.gateway.services.sharedconfig;

import com.pridelia.gateway.config.model.latest.SharedCoreConfig;
import com.pridelia.gateway.services.FrameworkServiceHandler;
import com.pridelia.gateway.services.FrameworkServiceRegister;
import com.pridelia.gateway.services.ServiceRequestHandlerImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.jcip.annotations.ThreadSafe;

/**
 * Request handler for shared configs.
 */
@ThreadSafe
public final class SharedConfigServiceRequestHandler extends ServiceRequestHandlerImpl<SharedCoreConfig> {

    /**
     * Constructor.
     * 
     * @param frameworkServiceRegister the services register
     * @param frameworkServiceHandler the service handler
     * @param objectMapper object mapper
     */
    public SharedConfigServiceRequestHandler(FrameworkServiceRegister<SharedCoreConfig> frameworkServiceRegister,
                                             FrameworkServiceHandler<SharedCoreConfig> frameworkServiceHandler,
                                             ObjectMapper objectMapper) {
        super(frameworkServiceRegister, frameworkServiceHandler, objectMapper);
    }
}
