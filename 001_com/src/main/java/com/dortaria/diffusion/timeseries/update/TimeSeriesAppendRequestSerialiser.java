/*
 * Converts a time series append request to and from bytes. write emits the topic path, then the
 * data type name through the base class helper, then the value bytes. readUnchecked reads them
 * back in that order into a new request. A name that matches no data type makes readDataType throw
 * an IOException before the value is read.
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
 * Serialiser for {@link TimeSeriesAppendRequest}: the topic path, the data type name, then the
 * value.
 */
@Immutable
@CommandSerialiser(spec = "time-series-append-request", valueType = TimeSeriesAppendRequest.class)
public final class TimeSeriesAppendRequestSerialiser
    extends AbstractTimeSeriesUpdateRequestSerialiser<TimeSeriesAppendRequest> {

    @Override
    public void write(OutputStream out, TimeSeriesAppendRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        writeDataType(out, value.getDataType());
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArrayInternal());
    }

    @Override
    protected TimeSeriesAppendRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        final DataType<?> dataType = readDataType(in);
        // The value is read last because write emits it last; the constructor rejects null fields.
        return new TimeSeriesAppendRequest(topicPath, dataType, IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
