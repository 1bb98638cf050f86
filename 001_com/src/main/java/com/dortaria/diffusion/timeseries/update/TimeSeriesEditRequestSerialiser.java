/*
 * Converts a time series edit request to and from bytes. write emits the topic path, the data type
 * name, the sequence number of the edited event as a 64-bit integer, and then the value bytes.
 * readUnchecked reads them back in the same order. An unknown data type name stops the read with
 * an IOException from readDataType.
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
 * Serialiser for {@link TimeSeriesEditRequest}: the topic path, the data type name, the sequence
 * number of the event edited, then the value.
 */
@Immutable
@CommandSerialiser(spec = "time-series-edit-request", valueType = TimeSeriesEditRequest.class)
public final class TimeSeriesEditRequestSerialiser
    extends AbstractTimeSeriesUpdateRequestSerialiser<TimeSeriesEditRequest> {

    @Override
    public void write(OutputStream out, TimeSeriesEditRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        writeDataType(out, value.getDataType());
        // The sequence sits between the data type and the value, and readUnchecked reads it at the
        // same point; moving only one of the two would misread every later field.
        EncodedDataCodec.writeInt64(out, value.getSequence());
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArrayInternal());
    }

    @Override
    protected TimeSeriesEditRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        final DataType<?> dataType = readDataType(in);
        final long sequence = EncodedDataCodec.readInt64(in);
        return new TimeSeriesEditRequest(topicPath, dataType, sequence, IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
