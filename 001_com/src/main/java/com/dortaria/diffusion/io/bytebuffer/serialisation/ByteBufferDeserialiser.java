package com.dortaria.diffusion.io.bytebuffer.serialisation;

import java.nio.ByteBuffer;

/**
 * Reads values from a byte buffer that may hold only part of a value.
 */
@FunctionalInterface
public interface ByteBufferDeserialiser {

    /**
     * Read a value from the buffer's position.
     *
     * @param buffer the bytes
     * @return the value read, or {@link DeserialisationResult#INSUFFICIENT_DATA} if the buffer
     * holds only part of a value, or {@link DeserialisationResult#DISCARDED} if the bytes read
     * hold no value to deliver; {@link DeserialisationResult#decode} tells them apart
     * @throws DeserialisationException if the bytes are malformed
     */
    Object read(ByteBuffer buffer) throws DeserialisationException;

    /**
     * The outcome of a read.
     */
    enum DeserialisationResult {
        /** More bytes are needed. */
        INSUFFICIENT_DATA,
        /** Bytes were consumed but give no value. */
        DISCARDED,
        /** A value was read. */
        DESERIALISED;

        /**
         * @param readResult a result of {@link ByteBufferDeserialiser#read}
         * @return the outcome of the read
         */
        public static DeserialisationResult decode(Object readResult) {
            // Only the enum constants are sentinels. Any other result, including null, counts as
            // DESERIALISED.
            return readResult instanceof DeserialisationResult ?
                (DeserialisationResult) readResult : DESERIALISED;
        }

        /**
         * @param readResult a result of {@link ByteBufferDeserialiser#read} that is a value
         * @param <T> the value type
         * @return the value
         * @throws IllegalArgumentException if the result is not a value
         */
        @SuppressWarnings("unchecked")
        public static <T> T deserialisedValue(Object readResult) {
            // This stops a sentinel being treated as data. The cast below is unchecked, so a wrong
            // T fails only where the value is used.
            if (readResult instanceof DeserialisationResult) {
                throw new IllegalArgumentException("No value read: " + readResult);
            }
            return (T) readResult;
        }
    }
}
