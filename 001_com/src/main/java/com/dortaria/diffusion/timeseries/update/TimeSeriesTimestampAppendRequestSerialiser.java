/*
 * Converts a time series append request that carries an explicit timestamp to and from bytes.
 * write emits the topic path, the data type name, the value bytes, and then the timestamp as a
 * 64-bit integer. readUnchecked reads them back in that order. An unknown data type name fails the
 * read with an IOException.
 */
package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TimeSeriesTimestampAppendRequest}: the topic path, the data type name,
 * the value, then the timestamp.
 */
@Immutable
@CommandSerialiser(spec = "time-series-timestamp-append-request", valueType = TimeSeriesTimestampAppendRequest.class)
public final class TimeSeriesTimestampAppendRequestSerialiser
    extends AbstractTimeSeriesUpdateRequestSerialiser<TimeSeriesTimestampAppendRequest> {

    @Override
    public void write(OutputStream out, TimeSeriesTimestampAppendRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        writeDataType(out, value.getDataType());
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArrayInternal());
        // The timestamp follows the value, whereas in the edit request the sequence comes before
        // it. Both ends must keep this order.
        EncodedDataCodec.writeInt64(out, value.getTimestamp());
    }

    @Override
    protected TimeSeriesTimestampAppendRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        final DataType<?> dataType = readDataType(in);
        final IBytes bytes = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        // The timestamp is read after the value bytes, matching write.
        final long timestamp = EncodedDataCodec.readInt64(in);
        return new TimeSeriesTimestampAppendRequest(topicPath, dataType, bytes, timestamp);
    }
}
