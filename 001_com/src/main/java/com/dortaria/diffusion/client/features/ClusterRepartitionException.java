package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

/**
 * An exception thrown when cluster routing fails because of a cluster repartition.
 */
public final class ClusterRepartitionException extends ClusterRoutingException {

    /**
     * Fixed so serialised instances stay compatible across builds; change it only when the
     * serialised form changes incompatibly.
     */
    private static final long serialVersionUID = 6202769306842759203L;

    /**
     * Constructor.
     */
    public ClusterRepartitionException() {
        // With no argument the message comes from the matching ErrorReason, keeping it in step
        // with routing errors reported elsewhere.
        super(ErrorReason.CLUSTER_REPARTITION.getDescription());
    }

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public ClusterRepartitionException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the exception message
     * @param cause the cause
     */
    public ClusterRepartitionException(String message, Throwable cause) {
        super(message, cause);
    }

}
