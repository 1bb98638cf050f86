package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.framework.StateHandler;

/**
 * Interface which allow "status" reporting back to gateway for services utilising in/out adaptors
 */
public interface StatusReporterServiceHandler {

    /**
     * Reports a status with a short title and a longer description back to the gateway.
     */
    void reportStatus(final StateHandler.Status status,
                             final String title,
                             final String description);

}
