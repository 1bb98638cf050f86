package com.dortaria.diffusion.datatype.recordv2.schema;

/**
 * Thrown when a {@link SchemaBuilder} is asked to build a schema that breaks its rules.
 */
public final class SchemaViolationException extends RuntimeException {

    /**
     * This is unchecked, so chained builder calls need not declare it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the description
     */
    public SchemaViolationException(String message) {
        super(message);
    }
}
