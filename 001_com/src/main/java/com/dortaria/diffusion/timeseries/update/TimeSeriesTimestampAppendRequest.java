package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to append an event with an explicit timestamp to a time series topic.
 */
@Immutable
public final class TimeSeriesTimestampAppendRequest {

    private final String topicPath;
    private final DataType<?> dataType;
    private final IBytes value;
    private final long timestamp;

    /**
     * Constructor.
     *
     * @param topicPath topic path
     * @param dataType data type of the value
     * @param value serialised value
     * @param timestamp timestamp in milliseconds since the epoch
     */
    public TimeSeriesTimestampAppendRequest(String topicPath, DataType<?> dataType, IBytes value, long timestamp) {
        // Null path, data type or value fail at construction, so the serialiser can use the
        // getters without checks.
        this.topicPath = Objects.requireNonNull(topicPath, "topicPath is null");
        this.dataType = Objects.requireNonNull(dataType, "dataType is null");
        this.value = Objects.requireNonNull(value, "value is null");
        // The timestamp is not range checked: zero and negative values are stored as given.
        this.timestamp = timestamp;
    }

    /**
     * @return the topic path
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return the data type of the value
     */
    public DataType<?> getDataType() {
        return dataType;
    }

    /**
     * @return the serialised value
     */
    public IBytes getValue() {
        return value;
    }

    /**
     * @return the timestamp in milliseconds since the epoch
     */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TimeSeriesTimestampAppendRequest that = (TimeSeriesTimestampAppendRequest) o;
        // The timestamp takes part in equality: the same value appended at different times gives
        // unequal requests.
        return Objects.equals(topicPath, that.topicPath)
            && Objects.equals(dataType, that.dataType)
            && Objects.equals(value, that.value)
            && timestamp == that.timestamp;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, keeping hashes consistent with equality.
        return Objects.hash(topicPath, dataType, value, timestamp);
    }

    @Override
    public String toString() {
        return "TimeSeriesTimestampAppendRequest[" +
            "topicPath=" + topicPath +
            ", dataType=" + dataType +
            ", value=" + value +
            ", timestamp=" + timestamp +
            ']';
    }
}
