package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to edit an event of a time series topic.
 */
@Immutable
public final class TimeSeriesEditRequest {

    private final String topicPath;
    private final DataType<?> dataType;
    private final long sequence;
    private final IBytes value;

    /**
     * Constructor.
     *
     * @param topicPath topic path
     * @param dataType data type of the value
     * @param sequence sequence number of the event edited
     * @param value serialised value
     */
    public TimeSeriesEditRequest(String topicPath, DataType<?> dataType, long sequence, IBytes value) {
        // Null path, data type or value fail at construction, so the serialiser can use the
        // getters without checks.
        this.topicPath = Objects.requireNonNull(topicPath, "topicPath is null");
        this.dataType = Objects.requireNonNull(dataType, "dataType is null");
        // The sequence is not checked: any long, negative ones included, is accepted.
        this.sequence = sequence;
        this.value = Objects.requireNonNull(value, "value is null");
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
     * @return the sequence number of the event edited
     */
    public long getSequence() {
        return sequence;
    }

    /**
     * @return the serialised value
     */
    public IBytes getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TimeSeriesEditRequest that = (TimeSeriesEditRequest) o;
        // The sequence takes part in equality: edits of different events with the same value are
        // not equal.
        return Objects.equals(topicPath, that.topicPath)
            && Objects.equals(dataType, that.dataType)
            && sequence == that.sequence
            && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, keeping hashes consistent with equality.
        return Objects.hash(topicPath, dataType, sequence, value);
    }

    @Override
    public String toString() {
        return "TimeSeriesEditRequest[" +
            "topicPath=" + topicPath +
            ", dataType=" + dataType +
            ", sequence=" + sequence +
            ", value=" + value +
            ']';
    }
}
