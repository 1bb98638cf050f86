/*
 * Holds one keyspace notification as database number, key name and event name. parse builds it
 * from a pub/sub channel such as "__keyspace@0__:user:1", together with the message payload, which
 * carries the event name such as "set". isAdditive classifies the event with Common's two lookup
 * tables.
 */
package com.pridelia.gateway.adapter.redis.source;

import static com.pridelia.gateway.adapter.redis.source.Common.EVENTS_TO_TYPES;
import static com.pridelia.gateway.adapter.redis.source.Common.EventEffect.ADDITIVE;
import static com.pridelia.gateway.adapter.redis.source.Common.EventEffect.SUBTRACTIVE;
import static com.pridelia.gateway.adapter.redis.source.Common.GENERIC_EVENTS;

import java.text.ParseException;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a keyspace or keyevent notification. Description of `notify-keyspace-events` for further reference
 * <a href='https://redis.io/topics/notifications'>Redis</a>.
 */

@Immutable
public final class KeyspaceEvent {
    private static final String KEYSPACE_PREFIX = "__keyspace@";
    private static final int KEYSPACE_PREFIX_LEN = KEYSPACE_PREFIX.length();
    private final short keySpace;
    private final String key;
    private final String event;

    KeyspaceEvent(final short keySpace, final String key, final String event) {
        this.keySpace = keySpace;
        this.key = key;
        this.event = event;
    }

    public short getKeySpace() {
        return keySpace;
    }

    public String getKey() {
        return key;
    }

    public String getEvent() {
        return event;
    }

    public static KeyspaceEvent parse(final String keySpaceEventStr, final String commandOrOperation)
        throws ParseException {

        // Only the first colon splits the channel, so the key may itself contain colons:
        // "__keyspace@0__:user:1" yields the prefix "__keyspace@0__" and the key "user:1".
        final int pos = keySpaceEventStr.indexOf(':');
        if (pos < 0) {
            throw new ParseException("Cannot parse pattern " + keySpaceEventStr, 0);
        }
        final String keyspaceStr = keySpaceEventStr.substring(0, pos);

        // A channel without the "__keyspace@" prefix and the "__" suffix is rejected with
        // ParseException at offset 0.
        if (!(keyspaceStr.startsWith(KEYSPACE_PREFIX) && keyspaceStr.endsWith("__"))) {
            throw new ParseException("Cannot parse pattern keyspace" + keySpaceEventStr, 0);
        }

        // Only the single character right after the prefix is read as a base-10 digit, for example
        // '0' in "__keyspace@0__"; Character.digit gives -1 for a non-digit, and that value is
        // stored as is.
        final short keyspace = (short) Character.digit(keyspaceStr.charAt(KEYSPACE_PREFIX_LEN), 10);
        final String key = keySpaceEventStr.substring(pos + 1);

        // The event name comes from the message payload, not from the channel.
        return new KeyspaceEvent(keyspace, key, commandOrOperation);
    }

    @Override
    public String toString() {
        return "KeyspaceEvent{" +
            "keySpace='" + keySpace + '\'' +
            ", key='" + key + '\'' +
            ", commandOrOperation='" + event + '\'' +
            '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeyspaceEvent)) {
            return false;
        }
        final KeyspaceEvent that = (KeyspaceEvent) o;
        return keySpace == that.keySpace &&
            Objects.equals(key, that.key) &&
            Objects.equals(event, that.event);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keySpace, key, event);
    }

    /**
     * Typed commands always count as additive. Generic events count as additive only when marked
     * ADDITIVE, and unknown names default to SUBTRACTIVE, so "set" gives true while "del" and an
     * unlisted name both give false.
     */
    public boolean isAdditive() {
        return EVENTS_TO_TYPES.containsKey(event) ||
            GENERIC_EVENTS.getOrDefault(event, SUBTRACTIVE) == ADDITIVE;
    }
}
