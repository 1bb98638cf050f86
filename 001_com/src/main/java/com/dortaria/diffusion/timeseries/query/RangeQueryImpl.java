/*
 * Builds and runs time series range queries. A query holds the service to send to, the query
 * parameters and the class to read event values as, and as() makes a copy with a new value class.
 * selectFrom sends a request for one topic. When the reply arrives, toQueryResult turns each
 * serialised Bytes value into the requested class and wraps the events, the selected count and a
 * stream structure in an immutable result. The static data type registry is the only state shared
 * between queries.
 */
package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.timeseries.event.EventImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TimeSeries.RangeQuery}. Each call returns a new query; the values of
 * the events are read as the value class of the query.
 *
 * @param <V> the value type
 */
@Immutable
public final class RangeQueryImpl<V> implements TimeSeries.RangeQuery<V> {

    /**
     * A single registry is used by every query. toQueryResult looks up the reply's value data type
     * in it by name.
     */
    private static final DataTypes DATA_TYPES = new DataTypesImpl();

    private final ServiceReference<RangeQueryRequest, RangeQueryResult> theService;
    private final RangeQueryParameters theParameters;
    private final Class<V> theValueClass;

    private RangeQueryImpl(
        ServiceReference<RangeQueryRequest, RangeQueryResult> service,
        RangeQueryParameters parameters,
        Class<V> valueClass) {
        theService = service;
        theParameters = parameters;
        theValueClass = valueClass;
    }

    /**
     * Creates the default query: all values of the series, as {@link Bytes}.
     *
     * @param service the range query service
     * @return the query
     */
    public static RangeQueryImpl<Bytes> createDefault(ServiceReference<RangeQueryRequest, RangeQueryResult> service) {
        return new RangeQueryImpl<>(service, RangeQueryParameters.DEFAULT_RANGE_QUERY, Bytes.class);
    }

    @Override
    public <T> TimeSeries.RangeQuery<T> as(Class<T> valueClass) {
        // Only the value class changes, and this query is left as it was. The null check makes a
        // missing class fail here rather than when a reply is converted.
        return new RangeQueryImpl<>(theService, theParameters, Objects.requireNonNull(valueClass, "valueClass is null"));
    }

    @Override
    public CompletableFuture<TimeSeries.QueryResult<V>> selectFrom(String topicPath) {
        // The conversion runs when the reply completes. An exception thrown by toQueryResult, such
        // as for an unknown data type, completes the returned future exceptionally instead of
        // reaching the caller.
        return theService
            .sendCommand(new RangeQueryRequest(Objects.requireNonNull(topicPath, "topicPath is null"), theParameters))
            .thenApply(this::toQueryResult);
    }

    private TimeSeries.QueryResult<V> toQueryResult(RangeQueryResult result) {
        // Sized to the number of events returned, which can be fewer than the selected count
        // passed on below.
        final List<TimeSeries.Event<V>> events = new ArrayList<>(result.getEvents().size());
        // Values already arrive as Bytes, so a Bytes query only casts them and skips the data type
        // lookup, even when the type name is unknown.
        if (theValueClass == Bytes.class) {
            for (EventImpl<Bytes> event : result.getEvents()) {
                events.add(event.withValue(theValueClass::cast));
            }
        }
        else {
            // The data type is looked up once per reply and then reused for every event.
            final DataType<?> dataType = DATA_TYPES.getByName(result.getValueDataType());
            if (dataType == null) {
                throw new IllegalStateException("Unknown data type " + result.getValueDataType());
            }
            for (EventImpl<Bytes> event : result.getEvents()) {
                events.add(event.withValue(bytes -> dataType.readAs(theValueClass, bytes)));
            }
        }
        // The stream structure comes from the query type, not from the reply.
        return new QueryResultImpl<>(result.getSelectedCount(), events, theParameters.getQueryType().streamStructure());
    }

    @Override
    public String toString() {
        return "RangeQuery[" + theParameters + ", valueClass=" + theValueClass.getSimpleName() + ']';
    }

    /**
     * Implementation of {@link TimeSeries.QueryResult}.
     */
    @Immutable
    private static final class QueryResultImpl<V> implements TimeSeries.QueryResult<V> {

        private final long theSelectedCount;
        private final List<TimeSeries.Event<V>> theEvents;
        private final StreamStructure theStreamStructure;

        /**
         * unmodifiableList wraps the list without copying it, so the caller must not change the
         * list afterwards.
         */
        QueryResultImpl(long selectedCount, List<TimeSeries.Event<V>> events, StreamStructure streamStructure) {
            theSelectedCount = selectedCount;
            theEvents = Collections.unmodifiableList(events);
            theStreamStructure = streamStructure;
        }

        @Override
        public long selectedCount() {
            return theSelectedCount;
        }

        @Override
        public List<TimeSeries.Event<V>> events() {
            return theEvents;
        }

        @Override
        public StreamStructure getStreamStructure() {
            return theStreamStructure;
        }

        @Override
        public String toString() {
            return "QueryResult[selectedCount=" + theSelectedCount + ", structure=" + theStreamStructure +
                ", events=" + theEvents + ']';
        }
    }
}
