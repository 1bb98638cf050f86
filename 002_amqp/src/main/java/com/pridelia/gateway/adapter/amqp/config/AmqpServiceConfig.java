package com.pridelia.gateway.adapter.amqp.config;

/**
 * Interface implemented by an AMQP service configuration.
 */
public interface AmqpServiceConfig {

    /**
     * Sets the connection details to the AMQP server.
     *
     * @param amqpServerConnection The AMQP server connection
     */
    void setAmqpServerConnection(AmqpServerConnection amqpServerConnection);

    /**
     * May return null when no connection has been set on the implementing config.
     */
    AmqpServerConnection getAmqpServerConnection();

}
