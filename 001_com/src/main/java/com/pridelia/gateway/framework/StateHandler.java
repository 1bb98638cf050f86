package com.pridelia.gateway.framework;

import java.util.concurrent.CompletableFuture;

/**
 * Lets a service handler report its status to the framework and read the state of its service.
 */
public interface StateHandler {

    /**
     * The status reported by a service handler.
     */
    enum Status {
        /**
         * The service is working normally.
         */
        GREEN,

        /**
         * The service is working with problems.
         */
        AMBER,

        /**
         * The service has failed; the framework pauses it.
         */
        RED
    }

    /**
     * Reports the status of the service. A {@link Status#RED} status pauses the service; a
     * {@link Status#GREEN} or {@link Status#AMBER} status after a red one resumes it.
     *
     * @param status the status
     * @param title a short title of the status
     * @param description a description of the status
     * @return future completed with the state of the service after the report
     */
    CompletableFuture<ServiceState> reportStatus(Status status, String title, String description);

    /**
     * Returns the state of the service.
     *
     * @return the service state
     */
    ServiceState getState();
}
