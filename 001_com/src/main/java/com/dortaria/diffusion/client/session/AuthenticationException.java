package com.dortaria.diffusion.client.session;

/**
 * Exception when establishing a session due to failed authentication.
 * 
 * <P> The exception is thrown if a provided principal and credentials do not
 * satisfy the authentication constraints.
 *
 * @see SessionFactory session factory
 */
public class AuthenticationException extends SessionSecurityException {

    /**
     * Keep this value fixed so serialized instances stay readable across builds; changing it makes
     * Java deserialization of older streams fail.
     */
    private static final long serialVersionUID = -8470523360759944449L;

    /**
     * Constructor.
     */
    public AuthenticationException() {
        // The default message goes through the one-argument constructor, so every instance carries
        // a non-empty description.
        this(
            "The session operation failed due to a violated " +
            "authentication constraint");
    }

    /**
     * Constructor.
     * 
     * @param message description.
     */
    public AuthenticationException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param message description.
     * @param cause underlying cause.
     */
    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
