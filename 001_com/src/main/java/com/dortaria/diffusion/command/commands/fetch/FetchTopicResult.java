package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Result for a {@link FetchTopicResult topic} that matches a given
 * {@link FetchQuery}.
 *
 */
@Immutable
public final class FetchTopicResult {

    private final String path;
    private final TopicType type;
    private final IBytes value;
    private final int propertiesIndex;
    private final FetchTopicSizeInfo topicSizeInfo;

    /**
     * Constructor.
     *  @param path    Topic path
     * @param type The topic type which matches the wire type
     * @param value   Binary content value
     * @param propertiesIndex Index for properties
     * @param topicSizeInfo topic size information
     */
    public FetchTopicResult(
        String path,
        TopicType type,
        IBytes value,
        int propertiesIndex,
        FetchTopicSizeInfo topicSizeInfo) {
        // Only path is dereferenced in equals, so it must not be null; value and size info may be
        // null.
        this.path = path;
        this.type = type;
        this.value = value;
        this.propertiesIndex = propertiesIndex;
        this.topicSizeInfo = topicSizeInfo;
    }

    /**
     * Get the topic path.
     *
     * @return Topic path
     */
    public String path() {
        return path;
    }

    /**
     * Get the type for this topic result.
     *
     * @return topic type
     */
    public TopicType type() {
        return type;
    }

    /**
     * Get the properties index.
     *
     * @return index for properties
     */
    public int propertiesIndex() {
        return propertiesIndex;
    }

    /**
     * Get the content value.
     *
     * @return Byte-encoded binary content
     */
    public IBytes value() {
        return value;
    }

    /**
     * Get the topic size information.
     *
     * @return The topic size information
     */
    public FetchTopicSizeInfo sizeInfo() {
        return topicSizeInfo;
    }

    @Override
    public int hashCode() {
        // Size info takes part in equality, yet the standard serialiser never writes it, so a
        // result that round-trips with size info no longer equals the original.
        return Objects.hash(path, value, type, propertiesIndex, topicSizeInfo);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        FetchTopicResult other = (FetchTopicResult) obj;
        return path.equals(other.path) &&
            type == other.type &&
            Objects.equals(value, other.value) &&
            propertiesIndex == other.propertiesIndex &&
            Objects.equals(topicSizeInfo, other.topicSizeInfo);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("TopicResult ")
            .append("[path=").append(path)
            .append(", type=").append(type)
            .append(", value=").append(value)
            .append(", propertiesIndex=").append(propertiesIndex)
            .append(", topicSizeInfo=").append(topicSizeInfo)
            .append(']');
        return sb.toString();
    }
}
