package com.pridelia.gateway.adapter.amqp;

import com.pridelia.gateway.framework.ServiceHandler;

import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.util.concurrent.CompletableFuture;

/**
 * General interface for AMQP specific service handlers
 */
public interface AmqpServiceHandler extends ServiceHandler {

    /**
     * Set up of the AMQP related entities (producers/consumers/listeners/etc.) configured in the service
     *
     * @param session
     *     the Session object pointing to the broker we are connected to
     * @throws JMSException
     *     if the AMQP related entities cannot be created
     */
    void setupJmsClients(final Session session)
        throws JMSException;

    /**
     * Close/deactivate all AMQP related entities (consumers/listeners/etc)
     */
    void closeClients();

    /**
     * Sends a report with {@link com.pridelia.gateway.framework.StateHandler.Status Status.RED} to the
     * {@link com.pridelia.gateway.framework.StateHandler} handled by given implementation
     *
     * @param title the title about the disconnect
     * @param description description about the disconnect.
     *
     * @return Completed future when state handler completes.
     */
    CompletableFuture<?> sendRedStatus(String title, String description);

    /**
     * Sends a report with {@link com.pridelia.gateway.framework.StateHandler.Status Status.GREEN} to the
     * {@link com.pridelia.gateway.framework.StateHandler} handled by given implementation
     *
     * @param title the title indicating successful (re)connect
     * @param description the description about successful (re)connect
     *
     * @return Completed future when state handler completes.
     */
    CompletableFuture<?> sendGreenStatus(String title, String description);
}
