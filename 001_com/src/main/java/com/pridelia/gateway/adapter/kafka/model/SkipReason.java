/*
 * Three fixed reasons for skipping a record, with no fields or behaviour.
 */
package com.pridelia.gateway.adapter.kafka.model;

public enum SkipReason {
    DESERIALIZATION_FAILURE,

    PAYLOAD_CONVERSION_FAILURE,

    TOMBSTONE_WITHOUT_KEY
}
