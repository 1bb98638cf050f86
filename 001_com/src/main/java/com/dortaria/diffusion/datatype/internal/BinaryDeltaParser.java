package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.InvalidDataException;

/**
 * Reads the edits of a binary delta one at a time.
 */
public interface BinaryDeltaParser {

    /**
     * The parser of a delta that makes no change: it has no edits.
     */
    BinaryDeltaParser NO_CHANGE_PARSER = new BinaryDeltaParser() {
        @Override
        public boolean next(MatchConsumer onMatch, InsertConsumer onInsert) {
            // Returning false on the first call means neither consumer is ever called.
            return false;
        }

        @Override
        public Object mark() {
            // There is no position to record, and reset ignores its argument, so null serves as
            // the mark.
            return null;
        }

        // Any mark, including null, is accepted and changes nothing.
        @Override
        public void reset(Object mark) {
            // Nothing to reset
        }
    };

    /**
     * Read the next edit and pass it to the matching consumer.
     *
     * @param onMatch receives a match
     * @param onInsert receives an insert
     * @return false if there are no more edits
     * @throws InvalidDataException if the delta is malformed
     */
    boolean next(MatchConsumer onMatch, InsertConsumer onInsert) throws InvalidDataException;

    /**
     * @return a mark of the current position, for {@link #reset(Object)}
     */
    Object mark();

    /**
     * Return to a position given by {@link #mark()}.
     *
     * @param mark the mark
     */
    void reset(Object mark);

    /**
     * Receives a range of the old value that is kept.
     */
    @FunctionalInterface
    interface MatchConsumer {

        /**
         * @param start the first byte of the old value
         * @param length the number of bytes
         */
        void accept(int start, int length);
    }

    /**
     * Receives bytes that are inserted.
     */
    @FunctionalInterface
    interface InsertConsumer {

        /**
         * @param bytes the array holding the bytes
         * @param offset the first byte
         * @param length the number of bytes
         */
        void accept(byte[] bytes, int offset, int length);
    }
}
