package com.dortaria.diffusion.message;

/**
 * Why a message channel closed.
 */
public enum MessageChannelClosedReason {
    /** The connection was lost. */
    CONNECTION_LOST,
    /** The local side asked to close. */
    LOCAL_CLOSE_REQUESTED,
    /** The remote side asked to close. */
    REMOTE_CLOSE_REQUESTED,
    /** Messages could not be recovered after a reconnection. */
    MESSAGES_LOST,
    /** The outbound queue overflowed. */
    MESSAGE_QUEUE_LIMIT_REACHED,
    /** A message larger than the maximum was received. */
    MESSAGE_TOO_LARGE,
    /** Reading failed. */
    READ_ERROR,
    /** Writing failed. */
    WRITE_ERROR,
    /** The server does not know the session. */
    SESSION_UNKNOWN_TO_SERVER,
    /** An unexpected error. */
    UNEXPECTED_ERROR
}
