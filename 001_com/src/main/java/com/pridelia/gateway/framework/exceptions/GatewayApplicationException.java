package com.pridelia.gateway.framework.exceptions;

/**
 * An exception that can be thrown during the processing of messages in the components.
 */
public class GatewayApplicationException extends Exception {

    /**
     * A checked exception, unlike GatewayFrameworkException, so code that processes messages must
     * declare or handle it.
     */
    private static final long serialVersionUID = -7171468965543707756L;

    /**
     * Create a new generic gateway exception.
     * @param message the message associated with the exception
     * @param cause the original cause of the exception
     */
    public GatewayApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create a new generic gateway exception.
     * @param message the message associated with the exception
     */
    public GatewayApplicationException(String message) {
        super(message);
    }

}
