package com.dortaria.diffusion.datatype.diff;

/**
 * Calculates the differences between two byte sequences as an edit script.
 */
public interface BinaryDiff {

    /**
     * Calculate the edits that turn a range of one array into a range of another, and pass them to a script.
     *
     * @param left the original bytes
     * @param aoff the start of the original range
     * @param n the length of the original range
     * @param right the modified bytes
     * @param boff the start of the modified range
     * @param m the length of the modified range
     * @param script receives the edits, with positions relative to the start of each range
     * @return the outcome
     */
    Result diff(byte[] left, int aoff, int n, byte[] right, int boff, int m, EditScript script);

    /**
     * The outcome of a diff.
     */
    enum Result {
        /** The script was given a full set of edits. */
        SUCCESS,
        /** The ranges are equal, so no edits were given. */
        NO_CHANGE,
        /** The modified range should replace the original entirely; the script is incomplete. */
        REPLACE
    }

    /**
     * Receives the edits of a diff in order. Bytes of the original that are neither matched nor followed are
     * deleted. Each method returns false to abandon the diff.
     */
    interface EditScript {

        /**
         * Copy bytes from the original.
         *
         * @param aStart the first byte in the original
         * @param length the number of bytes
         * @return false to abandon the diff
         */
        boolean match(int aStart, int length);

        /**
         * Insert bytes from the modified sequence.
         *
         * @param bStart the first byte in the modified sequence
         * @param length the number of bytes
         * @return false to abandon the diff
         */
        boolean insert(int bStart, int length);

        /**
         * Called after the last edit.
         *
         * @return false to abandon the diff
         */
        boolean close();
    }
}
