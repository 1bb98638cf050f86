package com.dortaria.diffusion.datatype.recordv2.schema;

/**
 * Thrown when the JSON form of a {@link Schema} cannot be parsed.
 */
public final class SchemaParseException extends Exception {

    /**
     * The exception is Serializable, and a fixed version id keeps serialised instances readable
     * when the class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the description
     */
    public SchemaParseException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the description
     * @param cause the cause
     */
    public SchemaParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
