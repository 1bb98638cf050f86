package com.dortaria.diffusion.conversation;

import net.jcip.annotations.Immutable;

/**
 * Identifies a conversation: a request and the replies or events that belong to it.
 *
 * <p>
 * On the wire a conversation id is an unsigned 64-bit value. The value of
 * {@link #ONEWAY_CID} marks a request that expects no reply.
 */
@Immutable
public final class ConversationId {

    /**
     * The id of one-way requests, for which no reply is sent. Generated
     * conversation ids never take this value.
     */
    public static final ConversationId ONEWAY_CID = new ConversationId(0L);

    /**
     * A signed long holds the unsigned wire value. Values above Long.MAX_VALUE appear negative
     * here.
     */
    private final long id;

    /**
     * Constructor.
     *
     * @param id the numeric value of the id
     */
    public ConversationId(long id) {
        this.id = id;
    }

    /**
     * Returns the numeric value of this id.
     *
     * @return the numeric value
     */
    public long getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConversationId)) {
            return false;
        }
        // Equality is by numeric value only, so any new ConversationId(0L) equals ONEWAY_CID.
        return id == ((ConversationId) o).id;
    }

    @Override
    public String toString() {
        // Printed unsigned to match the wire meaning. For example, -1L prints as
        // 18446744073709551615.
        return Long.toUnsignedString(id);
    }
}
