/*
 * Encodes a range query request in a fixed field order and decodes it in the same order,
 * rebuilding the parameters from the query type, two ranges and the limit. Enum values travel as
 * their ordinal in one byte and are decoded by indexing the cached values() arrays. The
 * declaration order of the QueryType and Point.Type constants is therefore part of the wire
 * format. readRange also rejects any decoded anchor that is not absolute.
 */
package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Point;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.QueryType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Range;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RangeQueryRequest}: the topic path, the query type, the view range, the
 * edit range, then the limit. A range is its anchor then its span; a point is its type then its
 * value.
 */
@Immutable
@CommandSerialiser(spec = "range-query-request", valueType = RangeQueryRequest.class)
public final class RangeQueryRequestSerialiser extends AbstractSerialiser<RangeQueryRequest> {

    /**
     * values() returns a new array on each call, so these arrays are built once and then indexed
     * by each decoded byte.
     */
    private static final QueryType[] QUERY_TYPES = QueryType.values();
    private static final Point.Type[] POINT_TYPES = Point.Type.values();

    @Override
    public void write(OutputStream out, RangeQueryRequest value) throws IOException {
        final RangeQueryParameters parameters = value.getParameters();
        EncodedDataCodec.writeString(out, value.getTopicPath());
        // Example: the third QueryType constant, ordinal 2, is written as the byte 2 and read back
        // as QUERY_TYPES[2]. Reordering the constants would change which type a peer sees.
        EncodedDataCodec.writeByte(out, (byte) parameters.getQueryType().ordinal());
        // The view range comes before the edit range, and readUnchecked relies on that order.
        writeRange(out, parameters.getViewRange());
        writeRange(out, parameters.getEditRange());
        EncodedDataCodec.writeInt64(out, parameters.getLimit());
    }

    @Override
    protected RangeQueryRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        final QueryType queryType = QUERY_TYPES[EncodedDataCodec.readByte(in)];
        final Range viewRange = readRange(in);
        final Range editRange = readRange(in);
        final long limit = EncodedDataCodec.readInt64(in);
        return new RangeQueryRequest(topicPath, new RangeQueryParameters(queryType, viewRange, editRange, limit));
    }

    private static void writeRange(OutputStream out, Range range) throws IOException {
        writePoint(out, range.getAnchor());
        writePoint(out, range.getSpan());
    }

    private static Range readRange(InputStream in) throws IOException {
        final Point anchor = readPoint(in);
        final Point span = readPoint(in);
        // A relative anchor is refused as malformed input, while the span may be of any point
        // type.
        if (!anchor.isAbsolute()) {
            throw new IOException("Range anchor " + anchor + " is not absolute");
        }
        return new Range(anchor, span);
    }

    private static void writePoint(OutputStream out, Point point) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) point.getType().ordinal());
        EncodedDataCodec.writeInt64(out, point.getValue());
    }

    private static Point readPoint(InputStream in) throws IOException {
        final Point.Type type = POINT_TYPES[EncodedDataCodec.readByte(in)];
        final long value = EncodedDataCodec.readInt64(in);
        // An ABSOLUTE_START point is rebuilt with Point.atStart(), so the value written with it is
        // read but discarded. Points of every other type keep their value.
        return type == Point.Type.ABSOLUTE_START ? Point.atStart() : new Point(value, type);
    }
}
