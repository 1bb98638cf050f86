package com.pridelia.gateway.framework.exceptions;

/**
 * An exception that can be thrown during the operation of the framework that isn't related to the processing
 * of messages in the components.
 */
public abstract class GatewayFrameworkException extends RuntimeException {

    /**
     * Abstract, so only subclasses are thrown. It is a RuntimeException, so framework failures
     * need no throws clause.
     */
    private static final long serialVersionUID = 4754332048974281086L;

    /**
     * Create a new generic gateway exception.
     * @param message the message associated with the exception
     * @param cause the original cause of the exception
     */
    public GatewayFrameworkException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create a new generic gateway exception.
     * @param message the message associated with the exception
     */
    public GatewayFrameworkException(String message) {
        super(message);
    }

}
