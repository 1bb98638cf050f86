/*
 * Stand-in for the publish/subscribe server: the time series services (append, timestamped
 * append, edit and range query on a time series topic). It is not the real server: it keeps each
 * topic's events in a list and answers queries over the whole series only.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.RANGE_QUERY;
import static com.dortaria.diffusion.command.services.definition.CommonServices.TIME_SERIES_APPEND;
import static com.dortaria.diffusion.command.services.definition.CommonServices.TIME_SERIES_EDIT;
import static com.dortaria.diffusion.command.services.definition.CommonServices.TIME_SERIES_TIMESTAMP_APPEND;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.TimeSeriesSizeInfo;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's time series services. The events of each time series topic are kept in the
 * order they were made, edits included, under the topic's id (a topic made again at the same path
 * starts a new series). A value set through the topic update services is appended as a new event.
 * Each new event becomes the topic's value, so subscribers receive it. The retained range
 * {@code limit N} of the topic (10 when not given) bounds the original events kept.
 * A range query reads the whole series: for values, each original event in its latest edited form;
 * for edits, each original event followed by all its edits, or by its latest edit only.
 */
@ThreadSafe
final class TimeSeriesServices {

    private static final int DEFAULT_RETAINED = 10;

    private final ServerState state;

    @GuardedBy("this")
    private final Map<Integer, Series> series = new HashMap<>();

    TimeSeriesServices(Services services, ServerState state) {
        this.state = state;
        services.on(TIME_SERIES_APPEND, (session, request, reply) ->
            reply.respond(append(timeSeriesTopic(request.getTopicPath(), request.getDataType()),
                session.getPrincipal(), System.currentTimeMillis(), request.getValue(), -1)));
        services.on(TIME_SERIES_TIMESTAMP_APPEND, (session, request, reply) ->
            reply.respond(append(timeSeriesTopic(request.getTopicPath(), request.getDataType()),
                session.getPrincipal(), request.getTimestamp(), request.getValue(), -1)));
        services.on(TIME_SERIES_EDIT, (session, request, reply) ->
            reply.respond(append(timeSeriesTopic(request.getTopicPath(), request.getDataType()),
                session.getPrincipal(), System.currentTimeMillis(), request.getValue(), request.getSequence())));
        services.on(RANGE_QUERY, (session, request, reply) -> {
            final RangeQueryParameters parameters = request.getParameters();
            if (!parameters.getViewRange().equals(RangeQueryParameters.DEFAULT_RANGE_QUERY.getViewRange()) ||
                !parameters.getEditRange().equals(RangeQueryParameters.DEFAULT_RANGE_QUERY.getEditRange())) {
                reply.fail(ErrorReason.UNSUPPORTED, "The stand-in server queries whole time series only");
                return;
            }
            reply.respond(query(timeSeriesTopic(request.getTopicPath(), null), parameters));
        });
    }

    /**
     * @param dataType the data type of a value given for the topic, or null
     * @return the time series topic at the path
     */
    private Topic timeSeriesTopic(String path, DataType<?> dataType) throws ErrorReasonException {
        final Topic topic = state.existingTopic(path);
        if (topic.getSpecification().getType() != TopicType.TIME_SERIES || valueType(topic) == null) {
            throw Services.error(ErrorReasonException.NOT_A_TIMESERIES_TOPIC,
                "Topic '" + path + "' is not a time series topic");
        }
        if (dataType != null && !dataType.getTypeName().equals(valueType(topic))) {
            throw Services.error(ErrorReasonException.INCOMPATIBLE_UPDATE,
                "Time series '" + path + "' holds " + valueType(topic) + " values, not " + dataType.getTypeName());
        }
        return topic;
    }

    private static String valueType(Topic topic) {
        return topic.getSpecification().getProperties().get(TopicSpecification.TIME_SERIES_EVENT_VALUE_TYPE);
    }

    /**
     * Appends an event, or an edit of the original event with the given sequence, and makes it
     * the topic's value.
     *
     * @param editOf the sequence of the event edited, or -1 for an original event
     */
    private synchronized EventMetadataImpl append(Topic topic, String author, long timestamp, IBytes value,
            long editOf) throws ErrorReasonException {
        final Series events = seriesOf(topic);
        final EventMetadataImpl metadata = new EventMetadataImpl(events.nextSequence, timestamp, author);
        final EventImpl<Bytes> event;
        if (editOf < 0) {
            event = EventImpl.createEvent(metadata, metadata, value);
        }
        else {
            final EventImpl<Bytes> original = events.original(editOf);
            if (original == null) {
                throw Services.error(ErrorReasonException.NO_SUCH_EVENT,
                    "No original event " + editOf + " in '" + topic.getPath() + "'");
            }
            event = EventImpl.createEvent(metadata, original.metadata(), value);
        }
        events.nextSequence++;
        events.events.add(event);
        events.retain(retainedCount(topic));
        state.setValue(topic, encode(state.dataTypeOf(topic), event));
        return metadata;
    }

    /**
     * Appends an event with a value set through the topic update services.
     *
     * @param type the type of topic the value was sent for, or null if not given
     */
    void append(ServerConnection session, Topic topic, TopicType type, IBytes value) throws ErrorReasonException {
        append(timeSeriesTopic(topic.getPath(), type == null ? null : state.dataTypeOf(type)), session.getPrincipal(),
            System.currentTimeMillis(), value, -1);
    }

    /**
     * @return the value of the topic's latest event, or null if it has none
     */
    synchronized IBytes latestValue(Topic topic) {
        final List<EventImpl<Bytes>> events = seriesOf(topic).events;
        return events.isEmpty() ? null : IBytes.toIBytes(events.get(events.size() - 1).value());
    }

    /**
     * @return the size of the value of the topic's latest event, and the count and total size of
     *     the values of the events kept
     */
    synchronized FetchTopicSizeInfo sizes(Topic topic) {
        final List<EventImpl<Bytes>> events = seriesOf(topic).events;
        long total = 0;
        for (EventImpl<Bytes> event : events) {
            total += event.value().length();
        }
        return new TimeSeriesSizeInfo(events.isEmpty() ? 0 : events.get(events.size() - 1).value().length(),
            events.size(), total);
    }

    @GuardedBy("this")
    private Series seriesOf(Topic topic) {
        Series result = series.get(topic.getId());
        if (result == null) {
            // Drops the series of topics that have gone.
            series.keySet().removeIf(id -> state.getTopic(id) == null);
            result = new Series();
            series.put(topic.getId(), result);
        }
        return result;
    }

    private static int retainedCount(Topic topic) {
        final String range = topic.getSpecification().getProperties().get(TopicSpecification.TIME_SERIES_RETAINED_RANGE);
        if (range != null && range.trim().startsWith("limit ")) {
            try {
                return Integer.parseInt(range.trim().substring("limit ".length()).trim());
            }
            catch (NumberFormatException e) {
                return DEFAULT_RETAINED;
            }
        }
        return range == null ? DEFAULT_RETAINED : Integer.MAX_VALUE;
    }

    private static <V> IBytes encode(DataType<V> valueType, EventImpl<Bytes> event) {
        final TimeSeriesEventDataType<V> eventType = TimeSeriesEventDataType.create(valueType);
        return IBytes.toIBytes(eventType.toBytes(event.withValue(valueType::readValue)));
    }

    private synchronized RangeQueryResult query(Topic topic, RangeQueryParameters parameters) {
        final Series events = seriesOf(topic);
        final List<EventImpl<Bytes>> selected = new ArrayList<>();
        for (EventImpl<Bytes> original : events.events) {
            if (original.isEditEvent()) {
                continue;
            }
            final List<EventImpl<Bytes>> edits = events.editsOf(original.sequence());
            switch (parameters.getQueryType()) {
            case VALUES:
                selected.add(edits.isEmpty() ? original : edits.get(edits.size() - 1));
                break;
            case ALL_EDITS:
                selected.add(original);
                selected.addAll(edits);
                break;
            default:
                selected.add(original);
                if (!edits.isEmpty()) {
                    selected.add(edits.get(edits.size() - 1));
                }
            }
        }
        final int returned = (int) Math.min(selected.size(), parameters.getLimit());
        return new RangeQueryResult(valueType(topic), selected.size(), selected.subList(0, returned));
    }

    /**
     * The events of one time series topic.
     */
    private static final class Series {
        private long nextSequence;
        private final List<EventImpl<Bytes>> events = new ArrayList<>();

        EventImpl<Bytes> original(long sequence) {
            for (EventImpl<Bytes> event : events) {
                if (event.sequence() == sequence && !event.isEditEvent()) {
                    return event;
                }
            }
            return null;
        }

        List<EventImpl<Bytes>> editsOf(long sequence) {
            final List<EventImpl<Bytes>> result = new ArrayList<>();
            for (EventImpl<Bytes> event : events) {
                if (event.isEditEvent() && event.originalEvent().sequence() == sequence) {
                    result.add(event);
                }
            }
            return result;
        }

        /**
         * Drops the oldest original events, with their edits, beyond a count.
         */
        void retain(int count) {
            if (count <= 0) {
                events.clear();
                return;
            }
            final List<Long> originals = new ArrayList<>();
            for (EventImpl<Bytes> event : events) {
                if (!event.isEditEvent()) {
                    originals.add(event.sequence());
                }
            }
            if (originals.size() > count) {
                final long firstKept = originals.get(originals.size() - count);
                events.removeIf(e -> e.originalEvent().sequence() < firstKept);
            }
        }
    }
}
