package com.dortaria.diffusion.timeseries.query;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to query a range of events of a time series topic.
 */
@Immutable
public final class RangeQueryRequest {

    private final String topicPath;
    private final RangeQueryParameters parameters;

    /**
     * Constructor.
     *
     * @param topicPath topic path
     * @param parameters query parameters
     */
    public RangeQueryRequest(String topicPath, RangeQueryParameters parameters) {
        // Both fields are required, so the serialiser writes them without null checks.
        this.topicPath = Objects.requireNonNull(topicPath, "topicPath is null");
        this.parameters = Objects.requireNonNull(parameters, "parameters is null");
    }

    /**
     * @return the topic path
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return the query parameters
     */
    public RangeQueryParameters getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so this getClass test gives the same answer as instanceof.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RangeQueryRequest that = (RangeQueryRequest) o;
        return Objects.equals(topicPath, that.topicPath)
            && Objects.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topicPath, parameters);
    }

    @Override
    public String toString() {
        return "RangeQueryRequest[" +
            "topicPath=" + topicPath +
            ", parameters=" + parameters +
            ']';
    }
}
