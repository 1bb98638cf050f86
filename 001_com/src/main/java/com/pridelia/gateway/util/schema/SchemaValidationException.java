package com.pridelia.gateway.util.schema;

/**
 * Thrown when a JSON document does not match its schema.
 */
public final class SchemaValidationException extends Exception {

    /**
     * Extends Exception, so it is checked: every caller that validates must catch or declare it.
     */
    private static final long serialVersionUID = -1840306484532962671L;

    /**
     * @param message the validation errors
     */
    public SchemaValidationException(String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public SchemaValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
