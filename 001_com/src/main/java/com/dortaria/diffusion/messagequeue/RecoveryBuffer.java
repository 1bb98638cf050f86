package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.function.Consumer;

/**
 * Keeps the most recently sent messages so they can be sent again when a connection is
 * re-established. Messages are dropped when the buffer is full and when they are older than the
 * trim period.
 */
@MultiplexerOnly
public interface RecoveryBuffer {

    /**
     * A buffer that keeps nothing.
     */
    RecoveryBuffer EMPTY_RECOVERY_BUFFER = new RecoveryBuffer() {
        @Override
        public void put(Message message) {
        }

        @Override
        public boolean markTime(long now) {
            // Returning false means no trim is ever scheduled for this buffer.
            return false;
        }

        @Override
        public boolean flush(long olderThan) {
            // Nothing ever remains, so no further trim is requested.
            return false;
        }

        @Override
        public boolean canRecover(int count) {
            // Nothing is held, so only a request for zero messages can be met.
            return count == 0;
        }

        @Override
        public void recover(int count, Consumer<Message> consumer) {
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public void clear() {
        }

        @Override
        public String toString() {
            return "EMPTY_RECOVERY_BUFFER";
        }
    };

    /**
     * Keep a sent message.
     *
     * @param message the message
     */
    void put(Message message);

    /**
     * Record that the messages put so far were sent at {@code now}.
     *
     * @param now the time in milliseconds
     * @return true if a trim should be scheduled, because none is pending
     */
    boolean markTime(long now);

    /**
     * Drop the messages sent before a time.
     *
     * @param olderThan the time in milliseconds
     * @return true if messages remain, so a further trim should be scheduled
     */
    boolean flush(long olderThan);

    /**
     * @param count a number of messages
     * @return true if the last {@code count} messages are held
     */
    boolean canRecover(int count);

    /**
     * Pass the last {@code count} messages to a consumer, oldest first.
     *
     * @param count the number of messages
     * @param consumer the consumer
     */
    void recover(int count, Consumer<Message> consumer);

    /**
     * @return the number of messages held
     */
    int size();

    /**
     * Drop every message.
     */
    void clear();
}
