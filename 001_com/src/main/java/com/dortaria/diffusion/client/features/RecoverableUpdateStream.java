package com.dortaria.diffusion.client.features;

/**
 * An update stream that can be recovered.
 *
 * @param <T> The value type of the stream
 */
public interface RecoverableUpdateStream<T> extends UpdateStream<T> {

    /**
     * Answers if in principle it is possible to recover the stream.
     * @return Is the stream recoverable
     */
    boolean isRecoverable();

    /**
     * Attempts to recover the stream.
     *
     * @throws UpdateStreamRetryLimitException if the retry limit
     * has been exceeded.
     */
    void recover() throws UpdateStreamRetryLimitException;
}
