package com.pridelia.gateway.adapter.kafka.consumer;

import net.jcip.annotations.Immutable;

import org.apache.kafka.clients.consumer.ConsumerRecord;

@Immutable
final class ConsumerRecordUtils {

    private ConsumerRecordUtils() {}

    /**
     * Determine if the ConsumerRecord is a tombstone, if so return {@code true}
     * @param record check if this record is a tombstone record
     * @return {@code true} if the {@link ConsumerRecord} corresponds to a tombstone record. {@code false} otherwise
     */
    static boolean isTombstoneRecord(final ConsumerRecord<?, ?> record) {
        // A non-null value is neither a tombstone nor a failed deserialization.
        if (record.value() != null) {
            return false;
        }

        // Normally a tombstone message will have a records value size of -1
        return record.serializedValueSize() == -1;
    }

    /**
     * Determine if the {@link ConsumerRecord}'s value deserialization failed
     * @param record check if this value from this record caused deserialization error
     * @return {@code true} if the deserialization of {@link ConsumerRecord}'s value failed. {@code false} otherwise
     */
    static boolean hasDeserializationFailure(final ConsumerRecord<?, ?> record) {
        if (record.value() != null) {
            return false;
        }

        // Normally when the deserialization fails the serialized value size will be greater than -1
        return record.serializedValueSize() != -1;
    }
}
