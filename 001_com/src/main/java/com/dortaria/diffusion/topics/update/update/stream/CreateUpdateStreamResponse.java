/*
 * Wraps the identifier of a newly created update stream as an immutable value whose equality, hash
 * and text form follow that identifier alone.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The server reply to the creation of an update stream.
 */
@Immutable
public final class CreateUpdateStreamResponse {

    private final UpdateStreamId streamId;

    /**
     * Constructor.
     *
     * @param streamId stream created
     */
    public CreateUpdateStreamResponse(UpdateStreamId streamId) {
        // A null identifier is rejected here, so getStreamId never returns null.
        this.streamId = Objects.requireNonNull(streamId, "streamId is null");
    }

    /**
     * @return the stream created
     */
    public UpdateStreamId getStreamId() {
        return streamId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CreateUpdateStreamResponse that = (CreateUpdateStreamResponse) o;
        // Equality is delegated to UpdateStreamId, which compares partition, instance and
        // generation.
        return Objects.equals(streamId, that.streamId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(streamId);
    }

    @Override
    public String toString() {
        return "CreateUpdateStreamResponse[" +
            "streamId=" + streamId +
            ']';
    }
}
