package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The server reply to the creation of an update stream that adds its topic if missing.
 */
@Immutable
public final class UpdateStreamAddTopicResponse {

    private final TopicCreationResult creationResult;
    private final UpdateStreamId streamId;

    /**
     * Constructor.
     *
     * @param creationResult whether the topic was added
     * @param streamId stream created
     */
    public UpdateStreamAddTopicResponse(TopicCreationResult creationResult, UpdateStreamId streamId) {
        // Both parts are required; a null fails here with NullPointerException.
        this.creationResult = Objects.requireNonNull(creationResult, "creationResult is null");
        this.streamId = Objects.requireNonNull(streamId, "streamId is null");
    }

    /**
     * @return whether the topic was added
     */
    public TopicCreationResult getCreationResult() {
        return creationResult;
    }

    /**
     * @return the stream created
     */
    public UpdateStreamId getStreamId() {
        return streamId;
    }

    /**
     * Responses for the same stream differ if one created the topic and the other found it already
     * existing. Identifier equality includes the partition.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final UpdateStreamAddTopicResponse that = (UpdateStreamAddTopicResponse) o;
        return Objects.equals(creationResult, that.creationResult)
            && Objects.equals(streamId, that.streamId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(creationResult, streamId);
    }

    @Override
    public String toString() {
        return "UpdateStreamAddTopicResponse[" +
            "creationResult=" + creationResult +
            ", streamId=" + streamId +
            ']';
    }
}
