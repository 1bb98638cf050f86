package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * A hashed timer wheel of client identities. Deadlines are rounded up to the wheel's resolution
 * and kept in {@code 2^bits} slots; a deadline further away than one turn of the wheel stays in
 * its slot until its turn comes.
 */
@NotThreadSafe
@MultiplexerOnly
public final class ClientTimerWheel {

    /**
     * Callback for each expired timer.
     *
     * @param <T> the type of client
     */
    @FunctionalInterface
    public interface ExpiryCallback<T> {
        /**
         * Called for a client whose timer has expired.
         *
         * @param time the time at which the timers were drained, in milliseconds
         * @param client the client
         */
        void expired(long time, T client);
    }

    /**
     * Slots are chosen by tick & mask, so the slot count is a power of two and mask is all ones
     * below it.
     */
    private final long resolution;
    private final int mask;

    /**
     * For each slot, the identities and their deadline ticks, interleaved.
     */
    private final long[][] slots;
    /**
     * Counts longs, two per timer, so a slot holding three timers has size 6.
     */
    private final int[] slotSizes;

    /**
     * Total timers across all slots; lets a drain stop early and report "none" without scanning.
     */
    private int count;

    /**
     * The tick up to which the wheel has been drained; -1 before the first use.
     */
    private long currentTick = -1;

    /**
     * Constructor.
     *
     * @param resolution the tick length in milliseconds (at least 1 is used)
     * @param bits the log2 of the number of slots
     */
    public ClientTimerWheel(int resolution, int bits) {
        this.resolution = Math.max(1, resolution);
        final int size = 1 << bits;
        mask = size - 1;
        slots = new long[size][];
        slotSizes = new int[size];
    }

    /**
     * Schedule a timer.
     *
     * @param identity the client identity
     * @param delay the delay in milliseconds, from the last drain time
     */
    public void add(int identity, int delay) {
        final long base = currentTick < 0 ? 0 : currentTick;
        // Rounded up, so a timer never fires early.
        final long tick = base + Math.max(1, (delay + resolution - 1) / resolution);
        // Ticks that differ by a multiple of the slot count share a slot, which is why each entry
        // also keeps its full tick. Adding the same identity twice gives two entries and two
        // callbacks.
        final int slot = (int) (tick & mask);
        long[] entries = slots[slot];
        final int size = slotSizes[slot];
        if (entries == null) {
            // Eight longs hold four timers; later growth doubles the array.
            entries = new long[8];
        }
        else if (size + 2 > entries.length) {
            entries = Arrays.copyOf(entries, entries.length * 2);
        }
        entries[size] = identity;
        entries[size + 1] = tick;
        slots[slot] = entries;
        slotSizes[slot] = size + 2;
        ++count;
    }

    /**
     * @return the number of timers scheduled
     */
    public int size() {
        return count;
    }

    /**
     * Fire the timers that have expired by {@code now}. Timers of clients that are no longer
     * registered are dropped.
     *
     * @param <T> the type of client
     * @param now the current time in milliseconds
     * @param clients the registered clients, by identity
     * @param callback called for each expired timer
     * @return the milliseconds until the next timer may expire, or {@link Long#MAX_VALUE} if none
     */
    public <T> long drainExpired(long now, ExpandableArray<T> clients, ExpiryCallback<T> callback) {
        // Rounded down, so a deadline tick counts as reached only once the whole tick has begun.
        final long nowTick = now / resolution;
        if (currentTick < 0) {
            currentTick = nowTick;
        }
        final long from = currentTick;
        // Timers added by the callbacks are relative to the new current tick, so never expire in
        // this drain.
        currentTick = Math.max(currentTick, nowTick);
        if (count > 0) {
            // At most one turn of the wheel needs visiting
            final long to = Math.min(nowTick, from + mask);
            // Stops as soon as no timers remain, even if ticks are left unvisited.
            for (long tick = from; tick <= to && count > 0; ++tick) {
                expireSlot((int) (tick & mask), nowTick, clients, callback, now);
            }
        }
        // This is the time to the next tick boundary, not to the next deadline. For example,
        // resolution 10 and now 1234 give 6.
        return count == 0 ? Long.MAX_VALUE : resolution - now % resolution;
    }

    /**
     * Removes the entries in one slot whose tick has been reached. Entries for later turns of the
     * wheel are kept in their original order.
     */
    private <T> void expireSlot(int slot, long nowTick, ExpandableArray<T> clients, ExpiryCallback<T> callback, long now) {
        final long[] entries = slots[slot];
        final int size = slotSizes[slot];
        int kept = 0;
        int expired = 0;
        int[] expiredIdentities = null;
        for (int i = 0; i < size; i += 2) {
            final int identity = (int) entries[i];
            final long tick = entries[i + 1];
            if (tick <= nowTick) {
                if (expiredIdentities == null) {
                    // Sized for the case where every entry in the slot expires.
                    expiredIdentities = new int[size / 2];
                }
                expiredIdentities[expired++] = identity;
            }
            else {
                entries[kept] = identity;
                entries[kept + 1] = tick;
                kept += 2;
            }
        }
        // Size and count are updated before any callback, so a callback that adds timers sees
        // consistent state.
        slotSizes[slot] = kept;
        count -= expired;
        // Callbacks run after the slot is compacted because they may add timers.
        for (int i = 0; i < expired; ++i) {
            // The client is looked up when it fires; an unregistered identity is dropped, and its
            // timer has already been taken off the count.
            final T client = clients.get(expiredIdentities[i]);
            if (client != null) {
                callback.expired(now, client);
            }
        }
    }
}
