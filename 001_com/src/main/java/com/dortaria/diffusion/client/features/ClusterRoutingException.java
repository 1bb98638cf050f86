package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionException;

/**
 * An exception thrown when cluster routing fails.
 */
public class ClusterRoutingException extends SessionException {

    /**
     * Fixed so serialised instances stay compatible across builds.
     */
    private static final long serialVersionUID = -3365885433699836424L;

    /**
     * Constructor.
     */
    public ClusterRoutingException() {
        // With no argument the message comes from ErrorReason.CLUSTER_ROUTING; subclasses use
        // their own reason.
        super(ErrorReason.CLUSTER_ROUTING.getDescription());
    }

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public ClusterRoutingException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the exception message
     * @param cause the cause
     */
    public ClusterRoutingException(String message, Throwable cause) {
        super(message, cause);
    }
}
