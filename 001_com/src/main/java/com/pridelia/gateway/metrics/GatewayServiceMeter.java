package com.pridelia.gateway.metrics;

import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceState;

import net.jcip.annotations.ThreadSafe;

/**
 * Meter for service related metrics.
 */
@ThreadSafe
public interface GatewayServiceMeter {
    /**
     * Name of the meter for counting pause requests.
     */
    String PAUSE_REQUEST_TOTAL_NAME     = "gateway.pause.request.total";
    /**
     * Name of the meter for counting resume requests.
     */
    String RESUME_REQUEST_TOTAL_NAME    = "gateway.resume.request.total";
    /**
     * Name of the meter flagging that the service is paused.
     */
    String SERVICE_STATE_PAUSED_NAME    = "gateway.service.state.paused";
    /**
     * Name of the meter flagging that the service is active.
     */
    String SERVICE_STATE_ACTIVE_NAME    = "gateway.service.state.active";
    /**
     * Name of the meter flagging that the service is removed.
     */
    String SERVICE_STATE_REMOVED        = "gateway.service.state.removed";


    /**
     * Increment the pause requests received counter.
     *
     * @param pauseReason the reason for the pause event
     */
    void incrementPauseRequestTotalCounter(ServiceHandler.PauseReason pauseReason);

    /**
     * Increment the resume requests received counter.
     *
     * @param resumeReason the reason for the resume event
     */
    void incrementResumeRequestTotalCounter(ServiceHandler.ResumeReason resumeReason);

    /**
     * Set the {@link ServiceHandler} state metric based on the changed {@link ServiceState}.
     *
     * @param serviceState the new service state
     */
    void setStateMeter(ServiceState serviceState);

    /**
     * Removes all meters associated with a service.
     */
    void removeMeters();

}
