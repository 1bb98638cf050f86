package com.pridelia.gateway.framework.exceptions;

/**
 * An exception for converting payloads from one type to another.
 */
public final class PayloadConversionException extends GatewayApplicationException {

    /**
     * Checked, via GatewayApplicationException. This is the only exception
     * PayloadConverter.convert declares.
     */
    private static final long serialVersionUID = 7217025521242234809L;

    /**
     * Create a new payload conversion exception with a message.
     *
     * @param message message regarding the exception cause.
     * @param cause exception cause
     */
    public PayloadConversionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create a new payload conversion exception with a message.
     *
     * @param message message regarding the exception cause.
     */
    public PayloadConversionException(String message) {
        super(message);
    }
}
