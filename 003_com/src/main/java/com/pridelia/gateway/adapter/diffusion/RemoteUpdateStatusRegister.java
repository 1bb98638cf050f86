/*
 * Turns each remote topic update outcome into a status report on the state handler. Success is
 * reported as GREEN and failure as AMBER, both under the same title, with a description naming the
 * service and the topic.
 */
package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.status.UpdatesStatusRegister;

import net.jcip.annotations.Immutable;

/**
 * Notify the gateway when the adapter successfully or unsuccessfully publishes a remote update.
 */
@Immutable
public final class RemoteUpdateStatusRegister implements UpdatesStatusRegister {

    static final String TITLE = "Diffusion topic update";
    /**
     * Starts with the closing quote around the service name; the constructor prepends the opening
     * quote and the name.
     */
    static final String SUCCESS_DESCRIPTION_TEMPLATE =
        "' service updated Diffusion topic '%s'";
    static final String ERROR_DESCRIPTION_TEMPLATE =
        "' service failed to update Diffusion topic '%s'";

    private final StateHandler stateHandler;

    private final String successDescTemplate;
    private final String errorDescTemplate;

    /**
     * Constructor.
     *
     * @param serviceName service name
     * @param stateHandler mediator
     */
    public RemoteUpdateStatusRegister(final String serviceName,
                                      final StateHandler stateHandler) {
        this.stateHandler = stateHandler;

        // The service name is fixed here, leaving only %s for the topic. For example, service
        // "prices" gives "'prices' service updated Diffusion topic '%s'", and topic "a/b" then
        // yields "...updated Diffusion topic 'a/b'".
        this.successDescTemplate = "'" + serviceName + SUCCESS_DESCRIPTION_TEMPLATE;
        this.errorDescTemplate = "'" + serviceName + ERROR_DESCRIPTION_TEMPLATE;
    }

    @Override
    public void registerSuccess(final String diffusionTopic) {
        final String description =
            String.format(successDescTemplate, diffusionTopic);

        stateHandler.reportStatus(StateHandler.Status.GREEN, TITLE, description);
    }

    @Override
    public void registerError(final String diffusionTopic) {
        final String description =
            String.format(errorDescTemplate, diffusionTopic);

        // A failed update is reported as AMBER under the same title as a success.
        stateHandler.reportStatus(StateHandler.Status.AMBER, TITLE, description);
    }

}
