package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.java7.Java7;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Parameter for time series range queries.
 *
 * <p>
 * The parameters consist of a query type, a view range, an edit range and a limit on the number of results.
 *
 * <p>
 * Notice that a range consists of an <i>anchor</i> part and a <i>span</i> part.
 */
@Immutable
public final class RangeQueryParameters {

    /**
     * A point in the time series - either absolute, or relative to the end of the time series or to an anchor.
     *
     * <p>
     * Point types can be anchor and span positions
     *
     */
    @Immutable
    public static final class Point {

        /**
         * The different types of points in a time series.
         * <p>
         * The different types can be used as <i>anchor</i> and <i>span</i> descriptors
         *
         */
        public enum Type {

            /**
             * An absolute position at the start of the time series - used as an anchor or span.
             *
             */
            ABSOLUTE_START("fromStart", "toStart", "") {
                @Override
                boolean validate(long v) {
                    // START_POINT holds 0 here, and descriptions omit the value for this type.
                    return true; // value void
                }
            },

            /**
             * An absolute position at a specified sequence - used as an anchor or span
             *
             */
            ABSOLUTE_SEQUENCE("from", "to", ""),

            /**
             * Absolute time instant reference - used as an anchor or span
             *
             */
            ABSOLUTE_TIME("from", "to", " ms") {
                @Override
                boolean validate(long v) {
                    // Epoch milliseconds before 1970 are negative, so there is no lower bound.
                    return true; // all long values are valid times
                }
            },

            /**
             * Offset position from the end of the time series/range in number of entries/sequence numbers - used as an
             * anchor or span
             *
             */
            OFFSET_SEQUENCE("fromLast", "untilLast", ""),

            /**
             * Offset position from the end of the time series/range in time instant, as milliseconds - used as an
             * anchor or span
             *
             */
            OFFSET_TIME("fromLast", "untilLast", " ms"),

            /**
             * A position given as a number of entries/sequence numbers after the anchor point - used as a span
             *
             */
            NEXT_COUNT(null, "next", ""),

            /**
             * A position given as a number of milliseconds after the anchor point - used as a span
             *
             */
            NEXT_TIME(null, "next", " ms"),

            /**
             * A position given as a number of entries/sequence numbers before the anchor point - used as a span
             *
             */
            PREVIOUS_COUNT(null, "previous", ""),

            /**
             * A position given as a number of milliseconds before the anchor point - used as a span
             *
             */
            PREVIOUS_TIME(null, "previous", " ms");

            /**
             * Name of the operator describing a point of this type as an anchor, or null if it cannot be an anchor.
             */
            private final String anchorOperator;

            /**
             * Name of the operator describing a point of this type as a span.
             */
            private final String spanOperator;

            /**
             * Appended after the value in descriptions. For example, OFFSET_TIME with 5000 gives
             * ".fromLast(5000 ms)".
             */
            private final String unitsSuffix;

            /**
             * A null anchorOperator marks a span-only type. isAbsolute() depends on that.
             */
            Type(String anchorOperator, String spanOperator, String unitsSuffix) {
                this.anchorOperator = anchorOperator;
                this.spanOperator = spanOperator;
                this.unitsSuffix = unitsSuffix;
            }

            /**
             * Every type without an override needs a non-negative value. This check only runs as
             * an assertion in the Point constructor. The factories enforce it first with
             * requireNonNegative.
             */
            boolean validate(long v) {
                return v >= 0;
            }
        }

        /** The lone instance of the start position */
        private final static Point START_POINT = new Point(0, Type.ABSOLUTE_START);

        /** The type specified when creating this point. */
        private final Type type;

        /**
         * The counter:
         * <ul>
         * <li>absolute sequence or time
         * <li>offset counter or time span
         * <li>relative count or time span
         * </ul>
         */
        private final long value;

        /**
         * @return a point indicating the start of the time series
         */
        static Point atStart() {
            // One shared instance. Equality is by type and value, so a separately built start
            // point still compares equal.
            return START_POINT;
        }

        /**
         * @return a point referencing a specific sequence
         */
        static Point at(long sequence) {
            return new Point(requireNonNegative("sequence", sequence), Type.ABSOLUTE_SEQUENCE);
        }

        /**
         * @return a point referencing a specific instant in time
         */
        static Point at(Instant instant) {
            // toEpochMilli drops sub-millisecond precision and throws ArithmeticException if the
            // instant does not fit in a long of milliseconds.
            return new Point(Objects.requireNonNull(instant, "instant is null").toEpochMilli(), Type.ABSOLUTE_TIME);
        }

        /**
         * @return a point referencing a specific date
         */
        static Point at(Date date) {
            return new Point(Objects.requireNonNull(date, "date is null").getTime(), Type.ABSOLUTE_TIME);
        }

        /**
         * @return a point referencing a sequence at offset
         */
        static Point offset(long count) {
            return new Point(requireNonNegative("count", count), Type.OFFSET_SEQUENCE);
        }

        /**
         * @return a point referencing a time instant before end of time series
         */
        static Point offset(Duration timeSpan) {
            // toMillis truncates, so a Duration of 999 microseconds becomes a zero offset. A
            // negative Duration is rejected after conversion.
            return offsetMillis(Objects.requireNonNull(timeSpan, "timeSpan").toMillis());
        }

        /**
         * @return a point referencing a time instant before end of time series
         */
        static Point offsetMillis(long timeSpan) {
            return new Point(requireNonNegative("timeSpan", timeSpan), Type.OFFSET_TIME);
        }

        /**
         * @return a relative point offset from next
         */
        static Point next(long count) {
            return new Point(requireNonNegative("count", count), Type.NEXT_COUNT);
        }

        /**
         * @return a relative point offset from previous
         */
        static Point previous(long count) {
            return new Point(requireNonNegative("count", count), Type.PREVIOUS_COUNT);
        }

        /**
         * @return a relative point offset from next
         */
        static Point next(Duration timeSpan) {
            return nextMillis(Objects.requireNonNull(timeSpan, "timeSpan").toMillis());
        }

        /**
         * @return a relative point offset from next
         */
        static Point nextMillis(long timeSpan) {
            return new Point(requireNonNegative("timeSpan", timeSpan), Type.NEXT_TIME);
        }

        /**
         * @return a relative point offset from previous
         */
        static Point previous(Duration timeSpan) {
            return previousMillis(Objects.requireNonNull(timeSpan, "timeSpan").toMillis());
        }

        /**
         * @return a relative point offset from previous
         */
        static Point previousMillis(long timeSpan) {
            return new Point(requireNonNegative("timeSpan", timeSpan), Type.PREVIOUS_TIME);
        }

        Point(long value, Type type) {
            // Only checked when assertions are enabled. The factories have already validated the
            // value.
            assert type.validate(value) : value + " is not a valid " + type;
            this.value = value;
            this.type = type;
        }

        /**
         * @return the type of position point
         */
        public Type getType() {
            return type;
        }

        /**
         * @return true if this point is an absolute position point
         */
        public boolean isAbsolute() {
            // "Absolute" here means the type may be an anchor. The OFFSET types therefore count as
            // absolute, and only NEXT and PREVIOUS types do not.
            return type.anchorOperator != null;
        }

        /**
         * @return the value count, sequence or time instant. Whether the value is a sequence or a time instant or a
         *         count etc. is indicated in the {@link #getType() type}
         * @see #getType()
         */
        public long getValue() {
            return value;
        }

        /**
         * Examples: ABSOLUTE_SEQUENCE 7 with "from" gives ".from(7)". ABSOLUTE_START always gives
         * ".fromStart()" or ".toStart()" with no value.
         */
        private String toOperatorDescription(String operator) {
            StringBuilder sb = new StringBuilder();
            sb.append('.').append(operator).append('(');

            if (type != Type.ABSOLUTE_START) {
                sb.append(value).append(type.unitsSuffix);
            }

            sb.append(')');

            return sb.toString();
        }

        /**
         * Only meaningful when isAbsolute() is true, because anchorOperator is otherwise null.
         */
        String toAnchorDescription() {
            return toOperatorDescription(type.anchorOperator);
        }

        String toSpanDescription() {
            return toOperatorDescription(type.spanOperator);
        }

        @Override
        public int hashCode() {
            int result = type.hashCode();
            result = 31 * result + Java7.longHashCode(value);
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (!(o instanceof Point)) return false;

            Point other = (Point) o;

            return value == other.value && type.equals(other.type);
        }

        @Override
        public String toString() {
            return type.toString() + ' ' + value;
        }
    }

    /**
     * A range in the time series.
     *
     * <p>
     * A {@code Range} has an absolute anchor point and a span point that marks where the range ends.
     *
     */
    @Immutable
    public static final class Range {

        /**
         * span marks where the range ends. It may be absolute, an offset from the end, or relative
         * to the anchor.
         */
        private final Point anchor, span;

        Range(Point anchor, Point end) {
            // The from* builders only create anchor-capable points, so this holds for ranges built
            // through them.
            assert anchor.isAbsolute();

            this.anchor = anchor;
            this.span = end;
        }

        /**
         * @see #anchor
         */
        public Range from(long sequence) {
            // Each builder returns a new Range that replaces either the anchor or the span and
            // keeps the other.
            return new Range(Point.at(sequence), span);
        }

        public Range fromStart() {
            return new Range(Point.atStart(), span);
        }

        /**
         * @see #anchor
         */
        public Range from(Instant instant) {
            return new Range(Point.at(instant), span);
        }

        /**
         * @see #anchor
         */
        public Range from(Date date) {
            return new Range(Point.at(date), span);
        }

        /**
         * @see #anchor
         */
        public Range fromLast(long count) {
            return new Range(Point.offset(count), span);
        }

        /**
         * @see #anchor
         */
        public Range fromLast(Duration timeSpan) {
            return new Range(Point.offset(timeSpan), span);
        }

        public Range fromLastMillis(long timeSpan) {
            return new Range(Point.offsetMillis(timeSpan), span);
        }

        /**
         * @see #span
         */
        public Range to(long sequence) {
            return new Range(anchor, Point.at(sequence));
        }

        public Range toStart() {
            return new Range(anchor, Point.atStart());
        }

        /**
         * @see #span
         */
        public Range to(Instant instant) {
            return new Range(anchor, Point.at(instant));
        }

        /**
         * @see #span
         */
        public Range to(Date date) {
            return new Range(anchor, Point.at(date));
        }

        /**
         * @see #span
         */
        public Range untilLast(long count) {
            return new Range(anchor, Point.offset(count));
        }

        /**
         * @see #span
         */
        public Range untilLast(Duration timeSpan) {
            return new Range(anchor, Point.offset(timeSpan));
        }

        /**
         * @see #span
         */
        public Range untilLastMillis(long timeSpan) {
            return new Range(anchor, Point.offsetMillis(timeSpan));
        }

        /**
         * @see #span
         */
        public Range next(long count) {
            return new Range(anchor, Point.next(count));
        }

        /**
         * @see #span
         */
        public Range next(Duration timeSpan) {
            return new Range(anchor, Point.next(timeSpan));
        }

        /**
         * @see #span
         */
        public Range nextMillis(long timeSpan) {
            return new Range(anchor, Point.nextMillis(timeSpan));
        }

        /**
         * @see #span
         */
        public Range previous(long count) {
            return new Range(anchor, Point.previous(count));
        }

        /**
         * @see #span
         */
        public Range previous(Duration timeSpan) {
            return new Range(anchor, Point.previous(timeSpan));
        }

        /**
         * @see #span
         */
        public Range previousMillis(long timeSpan) {
            return new Range(anchor, Point.previousMillis(timeSpan));
        }

        public Point getAnchor() {
            return anchor;
        }

        public Point getSpan() {
            return span;
        }

        @Override
        public int hashCode() {
            return 31 * anchor.hashCode() + span.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (!(o instanceof Range)) return false;

            Range other = (Range) o;

            return anchor.equals(other.anchor) && span.equals(other.span);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // Parts equal to DEFAULT_RANGE are left out. The default range prints as an empty
            // string, and fromLast(10) with the default span prints ".fromLast(10)".
            if (!anchor.equals(DEFAULT_RANGE.anchor)) {
                sb.append(anchor.toAnchorDescription());
            }

            if (!span.equals(DEFAULT_RANGE.span)) {
                sb.append(span.toSpanDescription());
            }

            return sb.toString();
        }
    }

    /**
     * primaryOperator and editRangeOperator are only used by toString. The VALUES primary operator
     * is never printed, because VALUES is the default.
     */
    public enum QueryType {
        VALUES(".forValues()", ".editRange()", TimeSeries.QueryResult.StreamStructure.VALUE_EVENT_STREAM),
        ALL_EDITS(".forEdits()", ".allEdits()", TimeSeries.QueryResult.StreamStructure.EDIT_EVENT_STREAM),
        LATEST_EDITS(".forEdits()", ".latestEdits()", TimeSeries.QueryResult.StreamStructure.EDIT_EVENT_STREAM);

        private final String primaryOperator, editRangeOperator;
        private final TimeSeries.QueryResult.StreamStructure streamStructure;

        QueryType(
                String primaryOperator,
                String editRangeOperator,
                TimeSeries.QueryResult.StreamStructure streamStructure) {
            this.primaryOperator = primaryOperator;
            this.editRangeOperator = editRangeOperator;
            this.streamStructure = streamStructure;
        }

        /**
         * VALUES queries yield value-event streams. Both edit query types yield edit-event
         * streams.
         */
        TimeSeries.QueryResult.StreamStructure streamStructure() {
            return streamStructure;
        }
    }

    /**
     * From the start of the series until zero entries before its end, that is, the whole series.
     * These constants must stay in this textual order: DEFAULT_RANGE_QUERY and ENTIRE_RANGE read
     * DEFAULT_RANGE during static initialisation, and reordering them would pass null.
     */
    static final Range DEFAULT_RANGE = new Range(Point.atStart(), Point.offset(0));

    /**
     * Long.MAX_VALUE stands for no effective limit, and toString omits it.
     */
    public static final RangeQueryParameters DEFAULT_RANGE_QUERY =
            new RangeQueryParameters(QueryType.VALUES, DEFAULT_RANGE, DEFAULT_RANGE, Long.MAX_VALUE);

    /**
     * Identical ranges and limit to the default query, but returns all edits rather than values.
     */
    public static final RangeQueryParameters ENTIRE_RANGE = DEFAULT_RANGE_QUERY.withQueryType(QueryType.ALL_EDITS);

    private final QueryType queryType;

    /**
     * The range to use when reading time series values
     *
     * @see #getViewRange()
     */
    private final Range viewRange;

    private final Range editRange;

    private final long limit;

    /**
     * No arguments are checked here. withLimit is the only path that rejects a negative limit, and
     * a limit of zero is accepted.
     */
    RangeQueryParameters(QueryType queryType, Range valueRange, Range editRange, long limit) {
        this.queryType = queryType;
        this.viewRange = valueRange;
        this.editRange = editRange;
        this.limit = limit;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    /**
     * The range to use when reading time series values
     *
     * @see #DEFAULT_RANGE
     */
    public Range getViewRange() {
        return viewRange;
    }

    public Range getEditRange() {
        return editRange;
    }

    public long getLimit() {
        return limit;
    }

    public RangeQueryParameters withViewRange(Range r) {
        return new RangeQueryParameters(queryType, r, editRange, limit);
    }

    public RangeQueryParameters withEditRange(Range r) {
        return new RangeQueryParameters(queryType, viewRange, r, limit);
    }

    public RangeQueryParameters withLimit(long count) {
        return new RangeQueryParameters(queryType, viewRange, editRange, requireNonNegative("count", count));
    }

    public RangeQueryParameters withQueryType(QueryType type) {
        return new RangeQueryParameters(type, viewRange, editRange, limit);
    }

    public boolean isHistoricQuery() {
        // Any edits query counts as historic. A values query counts as historic only once its edit
        // range differs from the default.
        return queryType != QueryType.VALUES || !editRange.equals(DEFAULT_RANGE);
    }

    private static long requireNonNegative(String what, long value) {
        if (value < 0) {
            throw new IllegalArgumentException(what + " is negative: " + value);
        }
        return value;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal parameters hash equally.
        int result = viewRange.hashCode();
        result = 31 * result + editRange.hashCode();
        result = 31 * result + Java7.longHashCode(limit);
        result = 31 * result + queryType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof RangeQueryParameters)) return false;

        RangeQueryParameters other = (RangeQueryParameters) o;

        return (limit == other.limit)
            && queryType.equals(other.queryType)
            && viewRange.equals(other.viewRange)
            && editRange.equals(other.editRange);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("rangeQuery()");

        // The default query prints just "rangeQuery()". Each non-default part is appended in
        // builder-call form.
        if (queryType != QueryType.VALUES) {
            sb.append(queryType.primaryOperator);
        }

        if (!viewRange.equals(DEFAULT_RANGE_QUERY.viewRange)) {
            sb.append(viewRange);
        }

        if (!editRange.equals(DEFAULT_RANGE_QUERY.editRange)) {
            // Example: ALL_EDITS with edit range fromLast(5) prints
            // "rangeQuery().forEdits().allEdits().fromLast(5)".
            sb.append(queryType.editRangeOperator).append(editRange);
        }
        else if (queryType == QueryType.LATEST_EDITS) {
            // Both edit query types share ".forEdits()", so ".latestEdits()" must still be printed
            // when the edit range is the default. Without it, LATEST_EDITS would print the same as
            // ALL_EDITS.
            sb.append(QueryType.LATEST_EDITS.editRangeOperator);
        }

        if (limit != DEFAULT_RANGE_QUERY.limit) {
            sb.append(".limit(").append(limit).append(')');
        }

        return sb.toString();
    }
}
