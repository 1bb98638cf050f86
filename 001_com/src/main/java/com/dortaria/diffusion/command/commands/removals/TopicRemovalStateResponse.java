package com.dortaria.diffusion.command.commands.removals;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The removal state of a topic.
 */
@Immutable
public final class TopicRemovalStateResponse {

    private final boolean theRemoved;

    /**
     * Constructor.
     *
     * @param removed whether the topic has been removed
     */
    public TopicRemovalStateResponse(boolean removed) {
        theRemoved = removed;
    }

    /**
     * @return whether the topic has been removed
     */
    public boolean isRemoved() {
        return theRemoved;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the flag; equal flags give equal hashes, as equals requires.
        return Objects.hash(theRemoved);
    }

    @Override
    public boolean equals(Object obj) {
        // Rejects null as well; the class is final, so equality stays symmetric.
        if (!(obj instanceof TopicRemovalStateResponse)) {
            return false;
        }
        final TopicRemovalStateResponse other = (TopicRemovalStateResponse) obj;
        // Only the removed flag counts for equality.
        return theRemoved == other.theRemoved;
    }

    @Override
    public String toString() {
        return "TopicRemovalStateResponse [" + theRemoved + ']';
    }
}
