package com.pridelia.gateway.adapter.rest.invoker;

/**
 * A REST API call that did not give a successful response: either the endpoint answered with a
 * status other than 2xx, or it could not be reached.
 */
public final class RestInvokerException extends Exception {

    /**
     * A fixed value keeps instances serialized earlier readable after the class changes.
     */
    private static final long serialVersionUID = 4512093617744315120L;

    /**
     * The status code when the endpoint could not be reached.
     */
    public static final int UNREACHABLE = -1;

    /**
     * Either a real HTTP status (any non-2xx, since only those are thrown) or UNREACHABLE. -1 can
     * never be an HTTP status, so the two cases stay apart.
     */
    private final int statusCode;

    /**
     * Create the exception for an unsuccessful HTTP status.
     *
     * @param statusCode the HTTP status code
     * @param message the message
     */
    public RestInvokerException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * Create the exception for an endpoint that could not be reached.
     *
     * @param message the message
     * @param cause the failure of the call
     */
    public RestInvokerException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = UNREACHABLE;
    }

    /**
     * @return the HTTP status code, or {@link #UNREACHABLE}
     */
    public int getStatusCode() {
        return statusCode;
    }
}
