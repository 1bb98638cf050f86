/*
 * Implements the service meter with methods that ignore their arguments, so state changes and
 * pause or resume requests can be reported without recording anything.
 */
package com.pridelia.gateway.metrics;

import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceState;

import net.jcip.annotations.Immutable;

/**
 * A do-nothing implementation of {@link GatewayServiceMeter}.
 */
@Immutable
public class NoopGatewayServiceMeter implements GatewayServiceMeter {

    /**
     * The reason is never read, so unlike the registry-backed meter, a null reason is accepted
     * here.
     */
    @Override
    public final void incrementPauseRequestTotalCounter(
        final ServiceHandler.PauseReason pauseReason) {
        // NO-OP
    }

    @Override
    public final void incrementResumeRequestTotalCounter(
        final ServiceHandler.ResumeReason resumeReason) {
        // NO-OP
    }

    @Override
    public final void setStateMeter(final ServiceState serviceState) {
        // NO-OP
    }

    @Override
    public void removeMeters() {
        // NO-OP
    }
}
