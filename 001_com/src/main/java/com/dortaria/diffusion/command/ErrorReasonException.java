package com.dortaria.diffusion.command;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.client.features.IncompatibleDatatypeException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.IncompatibleTopicStateException;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.RejectedRequestException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.UnhandledMessageException;
import com.dortaria.diffusion.client.features.UnsatisfiedConstraintException;
import com.dortaria.diffusion.client.features.UpdateFailedException;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.services.RegisteredHandlerException;
import com.dortaria.diffusion.client.session.PermissionsException;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.command.sender.UnsupportedServiceRequestException;
import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * An exception to thrown when an operation completes unsuccessfully
 * <P>
 *
 * <b>Note:</b> Instances of {@code ErrorReasonException} directly expose an
 * {@link com.dortaria.diffusion.client.callbacks.ErrorReason}.
 * The set of error reason codes is expected to evolve over time and new codes
 * may be added with each version of the library.  As such, it is not recommended
 * to use switch statements over the set of {@link ErrorReason}.
 */
@Immutable
public final class ErrorReasonException extends DiffusionRuntimeException {
    private static final long serialVersionUID = 6640373042710647540L;

    /**
     * The {@link ErrorReason}
     */
    private final ErrorReason reason;

    /**
     * Update type is incompatible with topic type.
     */
    public static final ErrorReason INCOMPATIBLE_UPDATE =
            new ErrorReason(500, "Update type is incompatible with topic type");

    /**
     * Update failed - possible content incompatibility.
     */
    public static final ErrorReason UPDATE_FAILED =
            new ErrorReason(501, "Update failed - possible content incompatibility");

    /**
     * Topic does not exist.
     */
    public static final ErrorReason MISSING_TOPIC = new ErrorReason(503, "Topic does not exist");

    /**
     * An attempt has been made to apply a delta to a topic that does not yet have a value.
     */
    public static final ErrorReason DELTA_WITHOUT_VALUE =
            new ErrorReason(505, "An attempt has been made to apply a delta to a topic that does not yet have a value");

    /**
     * No topic can be found for a topic lookup operation.
     */
    public static final ErrorReason NO_SUCH_TOPIC = new ErrorReason(9000, "No topic was found");

    /**
     * The topic cannot be used for the requested operation because it has is a different type.
     */
    public static final ErrorReason NOT_A_TIMESERIES_TOPIC = new ErrorReason(9001, "Topic is not a time series topic");

    /**
     * No time series event was found.
     */
    public static final ErrorReason NO_SUCH_EVENT = new ErrorReason(9002, "No time series event was found");

    /**
     * A request has been rejected by the recipient session.
     */
    public static final ErrorReason REJECTED_REQUEST =
            new ErrorReason(9003, "A request has been rejected by the recipient session");

    /**
     * A topic could not be added because one already exists with a different specification.
     */
    public static final ErrorReason TOPIC_EXISTS_MISMATCH = new ErrorReason(9004,
            "A topic could not be added because one already exists with a different specification");

    /**
     * A topic could not be added because an invalid path was specified.
     */
    public static final ErrorReason TOPIC_PATH_INVALID = new ErrorReason(9005,
            "A topic could not be added because an invalid path was specified");

    /**
     * The topic could not be added because an invalid specification was supplied.
     */
    public static final ErrorReason TOPIC_SPECIFICATION_INVALID = new ErrorReason(9006,
            "A topic could not be added because an invalid specification was supplied");

    /**
     * A topic could not be added because the topic would breach a licensing limit.
     */
    public static final ErrorReason TOPIC_LICENSE_LIMIT = new ErrorReason(9007,
            "A topic could not be added because the topic would breach a licensing limit");

    /**
     * A topic could not be added because an incompatible topic already exists at the specified path.
     */
    public static final ErrorReason INCOMPATIBLE_TOPIC_EXISTS = new ErrorReason(9010,
            "A topic could not be added because an incompatible topic already exists at the specified path");

    /**
     * An unexpected error occurred when creating a topic.
     */
    public static final ErrorReason UNEXPECTED_TOPIC_ADD_FAILURE =
        new ErrorReason(9011, "An unexpected error occurred when creating a topic");

    /**
     * The topic update failed because the constraint was not satisfied.
     */
    public static final ErrorReason UNSATISFIED_CONSTRAINT = new ErrorReason(9012,
        "The topic update failed because the constraint was not satisfied");

    /**
     * The topic update failed because the update stream is no longer valid.
     */
    public static final ErrorReason INVALID_UPDATE_STREAM = new ErrorReason(9013,
        "The topic update failed because the update stream is no longer valid");

    /**
     * Parsing the JSON patch failed.
     */
    public static final ErrorReason INVALID_JSON_PATCH = new ErrorReason(9014,
            "Parsing the JSON patch failed");

    /**
     * The JSON patch failed to apply. This happens when attempting to parse an illegal CBOR value.
     */
    public static final ErrorReason APPLY_PATCH_FAIL = new ErrorReason(9015,
            "The JSON patch failed to apply. This happens when attempting to parse an illegal CBOR value.");

    /**
     * A remote server with the specified name already exists.
     */
    public static final ErrorReason REMOTE_SERVER_EXISTS =
        new ErrorReason(9016,
            "A remote server with the specified name already exists");

    /**
     * An invalid branch mapping was supplied.
     */
    public static final ErrorReason INVALID_BRANCH_MAPPING =
        new ErrorReason(9017,
            "An invalid branch mapping was supplied");

    /**
     * A map of error codes to corresponding user facing exceptions.
     */
    private static final Map<Integer, Function<String, Exception>> CODE_TO_EXCEPTION =
        new HashMap<>();

    /**
     * A map of client-side exception classes to corresponding error codes.
     */
    private static final Map<Class<? extends Exception>, ErrorReason> EXCEPTION_TO_CODE =
        new HashMap<>();

    /**
     * Add an {@link ErrorReason} to exception mapping.
     *
     * @param errorReason an {@link ErrorReason}
     * @param constructor a constructor for the exception
     */
    private static void mapException(ErrorReason errorReason, Function<String, Exception> constructor) {
        // Codes are unique keys. A second mapping for the same code silently replaces the first
        // translation.
        CODE_TO_EXCEPTION.put(errorReason.getReasonCode(), constructor);
        // The exception is built once here only to learn its runtime class, so every constructor
        // runs during class initialisation. Where two codes share an exception class, the later
        // call replaces the earlier reverse entry.
        EXCEPTION_TO_CODE.put(constructor.apply("").getClass(), errorReason);
    }

    static {
        mapException(ErrorReason.ACCESS_DENIED, PermissionsException::new);
        mapException(MISSING_TOPIC, NoSuchTopicException::new);
        // This must stay after MISSING_TOPIC. Because both codes build NoSuchTopicException, the
        // reverse map resolves that class to NO_SUCH_TOPIC (9000), not MISSING_TOPIC (503).
        // Swapping the lines changes which code a local NoSuchTopicException reports.
        mapException(NO_SUCH_TOPIC, NoSuchTopicException::new);
        mapException(ErrorReason.HANDLER_CONFLICT, HandlerConflictException::new);
        mapException(NOT_A_TIMESERIES_TOPIC, IncompatibleTopicException::new);
        // Same ordering rule as above: IncompatibleTopicException maps back to INCOMPATIBLE_UPDATE
        // (500), because this line replaces the NOT_A_TIMESERIES_TOPIC entry.
        mapException(INCOMPATIBLE_UPDATE, IncompatibleTopicException::new);
        mapException(UPDATE_FAILED, UpdateFailedException::new);
        mapException(NO_SUCH_EVENT, TimeSeries.NoSuchEventException::new);
        mapException(ErrorReason.NO_SUCH_SESSION, NoSuchSessionException::new);
        mapException(ErrorReason.UNHANDLED_MESSAGE, UnhandledMessageException::new);
        mapException(ErrorReason.INCOMPATIBLE_DATATYPE, IncompatibleDatatypeException::new);
        mapException(REJECTED_REQUEST, RejectedRequestException::new);
        // The reverse mapping also applies, so any local CancellationException, not only a
        // timeout, is reported as REQUEST_TIME_OUT.
        mapException(ErrorReason.REQUEST_TIME_OUT, CancellationException::new);
        mapException(ErrorReason.CLUSTER_ROUTING, ClusterRoutingException::new);
        mapException(ErrorReason.CLUSTER_REPARTITION, ClusterRepartitionException::new);
        mapException(TOPIC_EXISTS_MISMATCH, TopicControl.ExistingTopicException::new);
        mapException(TOPIC_PATH_INVALID, TopicControl.InvalidTopicPathException::new);
        mapException(TOPIC_SPECIFICATION_INVALID, TopicControl.InvalidTopicSpecificationException::new);
        mapException(TOPIC_LICENSE_LIMIT, TopicControl.TopicLicenseLimitException::new);
        mapException(INCOMPATIBLE_TOPIC_EXISTS, TopicControl.IncompatibleExistingTopicException::new);
        mapException(UNEXPECTED_TOPIC_ADD_FAILURE, TopicControl.AddTopicException::new);
        mapException(UNSATISFIED_CONSTRAINT, UnsatisfiedConstraintException::new);
        mapException(ErrorReason.INCOMPATIBLE_STATE, IncompatibleTopicStateException::new);
        mapException(INVALID_UPDATE_STREAM, InvalidUpdateStreamException::new);
        mapException(INVALID_JSON_PATCH, TopicUpdate.InvalidPatchException::new);
        mapException(APPLY_PATCH_FAIL, TopicUpdate.FailedPatchException::new);
        mapException(REMOTE_SERVER_EXISTS, RemoteServers.RemoteServerExistsException::new);
        mapException(INVALID_BRANCH_MAPPING, SessionTrees.InvalidBranchMappingException::new);

        // These three are one-way: they only turn a local exception into a reason. A received
        // SESSION_CLOSED, UNSUPPORTED or CALLBACK_EXCEPTION code has no translation and becomes a
        // SessionException.
        EXCEPTION_TO_CODE.put(SessionClosedException.class, ErrorReason.SESSION_CLOSED);
        EXCEPTION_TO_CODE.put(UnsupportedServiceRequestException.class, ErrorReason.UNSUPPORTED);
        EXCEPTION_TO_CODE.put(RegisteredHandlerException.class, ErrorReason.CALLBACK_EXCEPTION);
    }

    /**
     * @param errorReason
     *            the {@link ErrorReason}
     */
    public ErrorReasonException(ErrorReason errorReason) {
        // The message is the reason's toString, so exceptions built here all share one message per
        // reason.
        this(errorReason, errorReason.toString());
    }

    /**
     * @param errorReason the {@link ErrorReason}
     * @param description a developer facing description of the error reason
     */
    private ErrorReasonException(ErrorReason errorReason, String description) {
        super(description);
        reason = errorReason;
    }

    /**
     * @return the {@link ErrorReason}
     */
    public ErrorReason getErrorReason() {
        return reason;
    }

    /**
     * Convert the exception to a user facing exception.
     *
     * @param t an exception
     * @return an exception suitable for returning to the user facing API
     */
    public static Throwable toApiException(Throwable t) {
        if (t instanceof ErrorReasonException) {
            ErrorReasonException r = (ErrorReasonException) t;
            // The lookup is by integer code, not by ErrorReason identity. Two reason objects with
            // the same code translate to the same exception.
            Function<String, Exception> translation = CODE_TO_EXCEPTION.get(r.reason.getReasonCode());

            if (translation != null) {
                // The new exception takes the reason's description, not r's message, and r is not
                // passed to it. A custom message, such as one from
                // incompatibleTimeSeriesTopicException, is lost on this path.
                return translation.apply(r.reason.getDescription());
            }

            // Codes without a translation keep the original ErrorReasonException by handing it to
            // SessionException.
            return new SessionException(r);
        }

        // Anything that is not an ErrorReasonException is returned unchanged, and a null argument
        // is returned as null.
        return t;
    }

    /**
     * Get the appropriate client-facing exception for the received {@code errorReason}
     * @param errorReason the {@link ErrorReason}
     * @param description a developer facing description of the error reason
     * @return an exception appropriate for the {@code errorReason}
     */
    public static Exception toApiException(ErrorReason errorReason, String description) {
        // Unlike the Throwable overload, the caller's description is passed to the translated
        // exception.
        Function<String, Exception> translation = CODE_TO_EXCEPTION.get(errorReason.getReasonCode());

        if (translation != null) {
            return translation.apply(description);
        }

        // The private constructor keeps the supplied description as the message instead of the
        // reason's toString.
        return new SessionException(new ErrorReasonException(errorReason, description));
    }

    /**
     * Converts an exception thrown by the server side service to an
     * appropriate error reason.
     *
     * @param t the throwable
     * @return an {@link ErrorReason} to represent the throwable
     */
    public static ErrorReason serviceExceptionToErrorReason(Throwable t) {
        // This check must precede localExceptionToErrorReason. The reverse map would give
        // SESSION_CLOSED, but a server-side closed session is reported as NO_SUCH_SESSION. A null
        // argument passes this check and then fails on getClass below.
        if (t instanceof SessionClosedException) {
            return ErrorReason.NO_SUCH_SESSION;
        }

        // Matched by simple class name rather than by type.
        if ("AccessDeniedException".equals(t.getClass().getSimpleName())) {
            // Any class with this simple name matches, whatever its package. A subclass with a
            // different name does not match.
            return ErrorReason.ACCESS_DENIED;
        }

        return localExceptionToErrorReason(t);
    }

    /**
     * Converts a locally defined exception to an {@link ErrorReason}.
     *
     * @param t the throwable
     * @return an {@link ErrorReason} to represent the throwable
     */
    public static ErrorReason localExceptionToErrorReason(Throwable t) {
        // If the exception was explicitly created from an ErrorReason
        // then use the ErrorReason provided.
        if (t instanceof ErrorReasonException) {
            // This check comes before the map lookup because each instance carries its own reason.
            // The class itself has no entry in the reverse map.
            return ((ErrorReasonException) t).getErrorReason();
        }

        // The lookup uses the exact runtime class, so a subclass of a mapped exception falls back
        // to COMMUNICATION_FAILURE.
        return EXCEPTION_TO_CODE.getOrDefault(t.getClass(), ErrorReason.COMMUNICATION_FAILURE);
    }

    public static ErrorReasonException incompatibleTimeSeriesTopicException(String message) {
        // This message survives only while the exception stays an ErrorReasonException. After
        // translation, IncompatibleTopicException receives the reason's description instead.
        return new ErrorReasonException(NOT_A_TIMESERIES_TOPIC, message);
    }
}
