/*
 * Converts a FetchQueryResult from the server into an immutable list of per-topic results plus a
 * flag saying whether more results exist. create decodes each topic's bytes: absent bytes stay
 * null, time series bytes go through the shared event data type in FetchRequestImpl, and other
 * types go through the data type mapped to the topic type. Property maps come from one list in the
 * query result and are picked by each topic's index. TopicResultImpl keeps the per-topic path,
 * type, value, properties and size info, passes size questions to the size info and builds a topic
 * specification from type and properties.
 */
package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicResult;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Topics.FetchResult}.
 *
 * @param <V> the value type.
 */
@Immutable
final class FetchResultImpl<V> implements Topics.FetchResult<V> {

    private final List<Topics.FetchResult.TopicResult<V>> results;
    private final boolean hasMore;

    /**
     * Create the result of a fetch request.
     *
     * @param valueClass the value class or null if not known.
     * @param result the {@link FetchQueryResult fetch query result}.
     * @param topicTypeToDataType mapping from topic type to data type.
     * @param dataTypes the data types.
     * @return the result.
     */
    static <V> Topics.FetchResult<V> create(
        Class<? extends V> valueClass,
        FetchQueryResult result,
        TopicTypeToDataType topicTypeToDataType,
        DataTypes dataTypes) {

        // One list shared by all topics, so many topics can point at the same map by index.
        List<Map<String, String>> properties = result.properties();

        List<Topics.FetchResult.TopicResult<V>> resultList = new ArrayList<>();
        for (FetchTopicResult topicResult : result.results()) {
            TopicType type = topicResult.type();
            IBytes bytesValue = topicResult.value();

            // The value is only decoded when bytes are present; otherwise the topic's value stays
            // null.
            @SuppressWarnings("unchecked")
            V value =
                bytesValue == null
                    ? null
                    : type == TopicType.TIME_SERIES
                        ? (V) readTimeseriesValue(valueClass, dataTypes, bytesValue)
                        : (V) readValue(topicTypeToDataType, valueClass, type, bytesValue);

            // The index is read but only used when the list is non-empty; otherwise every topic
            // gets an empty map, and when the list is non-empty the index must lie within it.
            int propertiesIndex = topicResult.propertiesIndex();
            resultList.add(
                new TopicResultImpl<V>(
                    topicResult.path(), type, value, properties.isEmpty()
                        ? Collections.emptyMap()
                        : properties.get(propertiesIndex),
                    topicResult.sizeInfo()));
        }

        // The list is built locally and only reachable through this read-only wrapper.
        return new FetchResultImpl<>(Collections.unmodifiableList(resultList), result.hasMore());
    }

    private FetchResultImpl(List<Topics.FetchResult.TopicResult<V>> results, boolean hasMore) {
        this.results = results;
        this.hasMore = hasMore;
    }

    @Override
    public List<Topics.FetchResult.TopicResult<V>> results() {
        return results;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public int size() {
        // Same answer as results.size(), since results() returns that field.
        return results().size();
    }

    @Override
    public boolean isEmpty() {
        return results.isEmpty();
    }

    @Override
    public int hashCode() {
        return Objects.hash(results, hasMore);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so only another FetchResultImpl can be equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        FetchResultImpl<?> other = (FetchResultImpl<?>) obj;
        return hasMore == other.hasMore && results.equals(other.results);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("FetchResult [")
            .append("results=").append(results)
            .append(", hasMore=").append(hasMore)
            .append(']');
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static <V> V readValue(
        TopicTypeToDataType topicTypeToDataType,
        Class<? extends V> valueClass,
        TopicType type,
        IBytes bytesValue) {

        // The data type is chosen by topic type, then readAs converts the bytes to the value
        // class.
        DataType<?> dataType = topicTypeToDataType.get(type);
        return (V) dataType.readAs(valueClass, bytesValue);
    }

    /**
     * Returns the event itself when the value class is Object or Event,
     * otherwise the event value read as the value class.
     */
    @SuppressWarnings("unchecked")
    private static <V> V readTimeseriesValue(Class<? extends V> valueClass, DataTypes dataTypes, IBytes bytesValue) {
        // The whole event is decoded first, so its value bytes are available for either branch
        // below.
        TimeSeries.Event<IBytes> e = FetchRequestImpl.TIME_SERIES_DATA_TYPE.readValue(bytesValue);
        if ((valueClass == Object.class) || (valueClass == TimeSeries.Event.class)) {
            return (V) e;
        }

        // Other classes are resolved by class, not topic type; for String,
        // getByClass(String.class) reads the event's value bytes as a String.
        DataType<?> dataType = dataTypes.getByClass(valueClass);
        return (V) dataType.readAs(valueClass, e.value());
    }

    /**
     * Immutable implementation of {@link Topics.FetchResult.TopicResult}.
     *
     * @param <T> the value type.
     */
    @Immutable
    static final class TopicResultImpl<T> implements Topics.FetchResult.TopicResult<T> {

        private final String path;
        private final TopicType type;
        private final T value;
        private final Map<String, String> properties;
        /**
         * Source of valueSize, valueCount and valueTotalSize.
         */
        private final FetchTopicSizeInfo topicSizeInfo;

        /**
         * Constructor.
         *
         * @param path the topic path.
         * @param type the topic type.
         * @param value the topic value if requested.
         * @param properties the topic properties if requested.
         * @param topicSizeInfo the topic size info.
         */
        TopicResultImpl(String path, TopicType type, T value, Map<String, String> properties,
            FetchTopicSizeInfo topicSizeInfo) {
            this.path = path;
            this.type = type;
            this.value = value;
            this.properties = properties;
            this.topicSizeInfo = topicSizeInfo;
        }

        @Override
        public String path() {
            return path;
        }

        @Override
        public TopicType type() {
            return type;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public TopicSpecification specification() {
            // Builds a new specification on each call from the stored type and properties.
            return new TopicSpecificationImpl(type, properties);
        }

        @Override
        public int valueSize() {
            // The three size accessors pass straight through to the size info received from the
            // server.
            return topicSizeInfo.valueSize();
        }

        @Override
        public int valueCount() {
            return topicSizeInfo.valueCount();
        }

        @Override
        public long valueTotalSize() {
            return topicSizeInfo.valueTotalSize();
        }

        @Override
        public int hashCode() {
            // Covers all five fields, matching what equals compares.
            return Objects.hash(path, properties, type, value, topicSizeInfo);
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
            TopicResultImpl<?> other = (TopicResultImpl<?>) obj;
            // Path, properties, value and size info may be null; type is compared by identity
            // because it is an enum.
            return Objects.equals(path, other.path) && Objects.equals(properties, other.properties) &&
                type == other.type && Objects.equals(value, other.value) &&
                Objects.equals(topicSizeInfo, other.topicSizeInfo);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(100);
            sb.append("TopicResult [")
                .append("path=").append(path)
                .append(", type=").append(type)
                .append(", value=").append(value)
                .append(", topicSizeInfo=").append(topicSizeInfo)
                .append(", properties=").append(properties)
                .append(']');
            return sb.toString();
        }
    }
}
