/*
 * Carries one update for a topic: the identifier of the update stream to apply it through, and the
 * serialised bytes of the value or delta. Both parts are required non-null. Equality, hashing, the
 * text form and the journal context are built from these two alone.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.journal.Journable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to update a topic through an update stream: a value or a delta.
 */
@Immutable
public final class UpdateStreamRequest implements Journable {

    private final UpdateStreamId streamId;
    private final IBytes bytes;

    /**
     * Constructor.
     *
     * @param streamId stream
     * @param bytes serialised value or delta
     */
    public UpdateStreamRequest(UpdateStreamId streamId, IBytes bytes) {
        // Nulls are rejected here, so neither getter ever returns null.
        this.streamId = Objects.requireNonNull(streamId, "streamId is null");
        this.bytes = Objects.requireNonNull(bytes, "bytes is null");
    }

    /**
     * @return the stream
     */
    public UpdateStreamId getStreamId() {
        return streamId;
    }

    /**
     * @return the serialised value or delta
     */
    public IBytes getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final UpdateStreamRequest that = (UpdateStreamRequest) o;
        // The bytes are compared through IBytes equality.
        return Objects.equals(streamId, that.streamId)
            && Objects.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(streamId, bytes);
    }

    @Override
    public String toString() {
        return "UpdateStreamRequest[" +
            "streamId=" + streamId +
            ", bytes=" + bytes +
            ']';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        final Map<String, Object> context = new HashMap<>();
        // A new map is built on each call, holding the stream identifier and the bytes under their
        // field names.
        context.put("streamId", streamId);
        context.put("bytes", bytes);
        return context;
    }
}
