package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

/**
 * A state of an update stream. Besides the operations of {@link UpdateStream}, a state is told
 * the outcome of the requests it sent, so that it can move the stream to its next state.
 *
 * @param <T> the value type
 */
interface InternalUpdateStream<T> extends UpdateStream<T> {

    /**
     * Notifies that a request that sets a value and creates the stream succeeded.
     *
     * @param response the reply
     * @return true if this state expected the notification
     */
    boolean onSetComplete(CreateUpdateStreamResponse response);

    /**
     * Notifies that a request that sets a value failed.
     *
     * @param ex the failure
     * @return true if this state expected the notification
     */
    boolean onSetFailed(Throwable ex);

    /**
     * Notifies that a request that validates or creates the stream succeeded.
     *
     * @param response the reply
     * @return true if this state expected the notification
     */
    boolean onValidateComplete(CreateUpdateStreamResponse response);

    /**
     * Notifies that a request that validates or creates the stream failed.
     *
     * @param ex the failure
     * @return true if this state expected the notification
     */
    boolean onValidateFailed(Throwable ex);
}
