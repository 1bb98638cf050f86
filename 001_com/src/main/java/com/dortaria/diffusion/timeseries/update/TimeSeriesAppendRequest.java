package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to append an event to a time series topic.
 */
@Immutable
public final class TimeSeriesAppendRequest {

    private final String topicPath;
    private final DataType<?> dataType;
    private final IBytes value;

    /**
     * Constructor.
     *
     * @param topicPath topic path
     * @param dataType data type of the value
     * @param value serialised value
     */
    public TimeSeriesAppendRequest(String topicPath, DataType<?> dataType, IBytes value) {
        // Null arguments fail here, so the serialiser can use every getter without null checks.
        this.topicPath = Objects.requireNonNull(topicPath, "topicPath is null");
        this.dataType = Objects.requireNonNull(dataType, "dataType is null");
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
        // With the class final, this getClass test has the same effect as instanceof.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TimeSeriesAppendRequest that = (TimeSeriesAppendRequest) o;
        return Objects.equals(topicPath, that.topicPath)
            && Objects.equals(dataType, that.dataType)
            && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal requests have equal hashes.
        return Objects.hash(topicPath, dataType, value);
    }

    @Override
    public String toString() {
        return "TimeSeriesAppendRequest[" +
            "topicPath=" + topicPath +
            ", dataType=" + dataType +
            ", value=" + value +
            ']';
    }
}
