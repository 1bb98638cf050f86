package com.dortaria.diffusion.command.sender;

/**
 * A service is not supported by the session's protocol version or client type.
 */
public final class UnsupportedServiceRequestException extends RuntimeException {

    /**
     * Unchecked, so it travels through futures and callbacks without being declared.
     */
    private static final long serialVersionUID = -5150787154637452735L;

    /**
     * Constructor.
     *
     * @param message the description
     */
    public UnsupportedServiceRequestException(String message) {
        super(message);
    }
}
