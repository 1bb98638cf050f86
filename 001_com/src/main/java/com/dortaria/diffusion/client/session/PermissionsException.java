package com.dortaria.diffusion.client.session;

/**
 * Exception when a session operation fails due to a violated permissions
 * constraint.
 *
 * @see SessionFactory session factory
 */
public class PermissionsException extends SessionSecurityException {

    /**
     * Keep this value fixed so serialized instances stay readable across builds; changing it
     * breaks Java deserialization of older streams.
     */
    private static final long serialVersionUID = -9093928610820121093L;

    /**
     * Constructor.
     */
    public PermissionsException() {
        // Routes through the one-argument constructor so a default instance still carries a
        // description.
        this(
            "The session operation failed due to a violated " +
            "permissions constraint");
    }

    /**
     * Constructor.
     * 
     * @param message description.
     */
    public PermissionsException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param message description
     * @param cause underlying cause.
     */
    public PermissionsException(String message, Throwable cause) {
        super(message, cause);
    }
}
