package com.pridelia.gateway.framework.exceptions;

/**
 * An exception for failures applying a JSON patch.
 */
public final class JSONPatchException extends DiffusionClientException {

    /**
     * Extends DiffusionClientException, so it is unchecked and is caught by handlers for client
     * failures.
     */
    private static final long serialVersionUID = -1961651177786928099L;

    /**
     * Create a new JSON patch exception with a message.
     *
     * @param message message regarding the exception cause.
     * @param cause exception cause
     */
    public JSONPatchException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a JSONPatch exception for if the patch fails.
     *
     * @param indexOfFailedOperation {@link Integer} The index of the operation in the list that failed
     */
    public JSONPatchException(Integer indexOfFailedOperation) {
        // The index is concatenated into the message, so a null index produces the text "null"
        // rather than an exception.
        super("Applying patch failed for operation at index: " + indexOfFailedOperation);
    }
}
