package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link RecoveryBuffer} holding up to a fixed number of messages. Send times are kept in an
 * index of at most {@code indexSize} marks, each giving the time at which the messages put before
 * it were sent; when the index is full the oldest mark is dropped, so its messages take the time
 * of the next mark and are kept a little longer.
 */
@NotThreadSafe
@MultiplexerOnly
public final class RecoveryBufferImpl implements RecoveryBuffer {

    private final int capacity;
    private final int indexSize;

    private final ArrayDeque<Message> messages;

    /**
     * Marks: pairs of (time, number of messages put when marked).
     */
    private final ArrayDeque<long[]> marks = new ArrayDeque<>();

    /**
     * The number of messages ever put.
     */
    private long put;

    /**
     * The number of messages ever removed.
     */
    private long removed;

    private boolean trimPending;

    /**
     * Constructor.
     *
     * @param capacity the maximum number of messages held
     * @param indexSize the maximum number of time marks
     */
    public RecoveryBufferImpl(int capacity, int indexSize) {
        this.capacity = capacity;
        // At least one mark is always kept, so an indexSize of zero or less still records send
        // times.
        this.indexSize = Math.max(1, indexSize);
        // The initial allocation is capped at 1024, so a large capacity does not reserve all its
        // space up front.
        messages = new ArrayDeque<>(Math.min(capacity, 1024));
    }

    @Override
    public void put(Message message) {
        // A null is ignored and not counted in put.
        if (message == null) {
            return;
        }
        messages.addLast(message);
        ++put;
        // When over capacity the oldest message is evicted. Counting it in removed keeps put -
        // removed equal to messages.size().
        if (messages.size() > capacity) {
            messages.pollFirst();
            ++removed;
        }
    }

    @Override
    public boolean markTime(long now) {
        final long[] last = marks.peekLast();
        // Marks only when messages are held and some were put since the last mark. With put=5 and
        // the last mark at 5, no mark is added.
        if (put > removed && (last == null || last[1] < put)) {
            marks.addLast(new long[] {now, put});
            // The oldest mark is dropped, so its messages fall under the next mark.
            if (marks.size() > indexSize) {
                marks.pollFirst();
            }
        }
        // Returns true only once until flush clears trimPending, so at most one trim is scheduled
        // at a time.
        if (!trimPending && !messages.isEmpty()) {
            trimPending = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean flush(long olderThan) {
        long[] mark;
        // Marks are in time order, so this stops at the first mark not older than olderThan.
        while ((mark = marks.peekFirst()) != null && mark[0] < olderThan) {
            marks.pollFirst();
            // removed may already be past the mark because of capacity eviction. With mark[1]=10
            // and removed=7, three messages are dropped.
            while (removed < mark[1] && !messages.isEmpty()) {
                messages.pollFirst();
                ++removed;
            }
        }
        trimPending = !messages.isEmpty();
        return trimPending;
    }

    @Override
    public boolean canRecover(int count) {
        return count >= 0 && count <= messages.size();
    }

    @Override
    public void recover(int count, Consumer<Message> consumer) {
        // A count above size gives a negative skip, so every message is passed.
        int skip = messages.size() - count;
        final Iterator<Message> it = messages.iterator();
        while (it.hasNext()) {
            final Message message = it.next();
            if (skip > 0) {
                --skip;
            }
            else {
                consumer.accept(message);
            }
        }
    }

    @Override
    public int size() {
        return messages.size();
    }

    @Override
    public void clear() {
        messages.clear();
        marks.clear();
        // Setting removed to put keeps their difference at zero, matching the empty deque.
        removed = put;
        // A trim still scheduled will find nothing to do
        trimPending = false;
    }

    @Override
    public String toString() {
        return "RecoveryBuffer[" + messages.size() + '/' + capacity + ']';
    }
}
