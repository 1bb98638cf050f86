/*
 * Creates a ServiceHandler for a given StateHandler and is declared to throw
 * InvalidConfigurationException.
 */
package com.pridelia.gateway.services.source;

import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

/**
 * Factory function for creating service instances.
 */
public interface ServiceHandlerFunction {

    ServiceHandler create(StateHandler stateHandler) throws InvalidConfigurationException;
}
