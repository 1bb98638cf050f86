package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The fields of a diagnostic {@link com.dortaria.diffusion.reports.Record record} describing a
 * multiplexer client.
 */
public enum SessionFields {
    /** The multiplexer identity of the client. */
    IDENTITY,
    /** Whether the client is queued for processing. */
    QUEUED_FOR_PROCESSING,
    /** A description of the client. */
    DESCRIPTION,
    /** The number of messages in the outbound queue. */
    MQ_SIZE,
    /** The largest number of messages the outbound queue has held. */
    MQ_LARGEST,
    /** The outbound sequence number. */
    MQ_SEQUENCE,
    /** The number of messages held for recovery. */
    RECOVERY_BUFFER_SIZE,
    /** The message channel. */
    MESSAGE_CHANNEL
}
