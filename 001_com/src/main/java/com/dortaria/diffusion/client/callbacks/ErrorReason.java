package com.dortaria.diffusion.client.callbacks;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The reason for an error reported to a callback, stream or failed future.
 * <p>
 * A reason is identified by its code: two reasons with the same code and
 * description are equal. The set of codes may grow, so callers should not
 * switch over the constants.
 */
@Immutable
public final class ErrorReason implements Serializable {

    /**
     * Fixed, so serialised reasons stay readable across builds of this class.
     */
    private static final long serialVersionUID = -4785628402963462207L;

    /**
     * Communication with the server failed.
     */
    public static final ErrorReason COMMUNICATION_FAILURE =
        new ErrorReason(100, "Communication with server failed");

    /**
     * The session is closed.
     */
    public static final ErrorReason SESSION_CLOSED =
        new ErrorReason(101, "Session is closed");

    /**
     * A request timed out.
     */
    public static final ErrorReason REQUEST_TIME_OUT =
        new ErrorReason(102, "Request timed out");

    /**
     * The session lacks the permission for the operation.
     */
    public static final ErrorReason ACCESS_DENIED =
        new ErrorReason(103, "Access denied");

    /**
     * The operation is not supported by the server or the session.
     */
    public static final ErrorReason UNSUPPORTED =
        new ErrorReason(104, "Unsupported service");

    /**
     * A callback or handler supplied by the application threw an exception.
     */
    public static final ErrorReason CALLBACK_EXCEPTION =
        new ErrorReason(105, "An application callback threw an exception. Check logs for more information.");

    /**
     * Data that could not be read or was invalid was received.
     */
    public static final ErrorReason INVALID_DATA =
        new ErrorReason(106, "Invalid data");

    /**
     * The session addressed by a request does not exist.
     */
    public static final ErrorReason NO_SUCH_SESSION =
        new ErrorReason(107, "No session was found");

    /**
     * A data type was incompatible with the one required.
     */
    public static final ErrorReason INCOMPATIBLE_DATATYPE =
        new ErrorReason(108, "Data type is incompatible");

    /**
     * A message was sent to a session or path that has no handler for it.
     */
    public static final ErrorReason UNHANDLED_MESSAGE =
        new ErrorReason(109, "A message was not handled");

    /**
     * A cluster operation failed because partition ownership changed.
     */
    public static final ErrorReason CLUSTER_REPARTITION =
        new ErrorReason(110, "The cluster was repartitioning and the request could not be routed");

    /**
     * A topic update could not be applied because the topic is in an incompatible state.
     */
    public static final ErrorReason INCOMPATIBLE_STATE =
        new ErrorReason(111, "Topic operation not performed because it is managed by a component that prohibits "
            + "external updates");

    /**
     * A cluster operation could not be routed to the server that owns the data.
     */
    public static final ErrorReason CLUSTER_ROUTING =
        new ErrorReason(112, "The cluster operation could not be routed");

    /**
     * A topic tree handler conflicts with one already registered for the same branch.
     */
    public static final ErrorReason TOPIC_TREE_REGISTRATION_CONFLICT =
        new ErrorReason(200, "A conflicting registration exists on the same branch of the topic tree");

    /**
     * A handler conflicts with one already registered.
     */
    public static final ErrorReason HANDLER_CONFLICT =
        new ErrorReason(201, "Conflict with existing handler");

    /**
     * Shown codes are 100 to 112 and 200 to 201. Other code and description pairs can be built
     * with the public constructor.
     */
    private final int reasonCode;
    private final String description;

    /**
     * Constructor.
     *
     * @param reasonCode the reason code
     * @param description a description of the reason
     */
    public ErrorReason(int reasonCode, String description) {
        // Nothing is validated: any code and a null description are accepted. equals, hashCode and
        // toString all handle a null description.
        this.reasonCode = reasonCode;
        this.description = description;
    }

    /**
     * @return the reason code
     */
    public int getReasonCode() {
        return reasonCode;
    }

    /**
     * @return the description of the reason
     */
    public String getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same code and description give the same hash, and a null
        // description adds 0.
        return 31 * reasonCode + (description == null ? 0 : description.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false. The class is final, so
        // instanceof cannot break symmetry with a subclass.
        if (!(obj instanceof ErrorReason)) {
            return false;
        }
        final ErrorReason other = (ErrorReason) obj;
        // Both fields must match. For example, new ErrorReason(101, "Session is closed") equals
        // SESSION_CLOSED, but new ErrorReason(101, "closed") does not.
        return reasonCode == other.reasonCode &&
            (description == null ? other.description == null : description.equals(other.description));
    }

    @Override
    public String toString() {
        // For example, REQUEST_TIME_OUT prints as "ErrorReason [102] Request timed out".
        return "ErrorReason [" + reasonCode + "] " + description;
    }
}
