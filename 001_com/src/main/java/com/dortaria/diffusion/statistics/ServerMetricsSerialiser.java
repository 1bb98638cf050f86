/*
 * Writes a ServerMetrics snapshot as one map of metric names to 64-bit values and reads it back
 * with the same codecs. The constructor copies the map that is read into a sorted, unmodifiable
 * one.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ServerMetrics}: a map of metric names to values.
 */
@Immutable
@CommandSerialiser(spec = "server-metrics", valueType = ServerMetrics.class)
public final class ServerMetricsSerialiser extends AbstractSerialiser<ServerMetrics> {

    @Override
    public void write(OutputStream out, ServerMetrics value) throws IOException {
        // The key and value codecs here, a string then a 64-bit integer, must match those in
        // readUnchecked, or the map will not read back.
        writeMap(out, EncodedDataCodec::writeString, EncodedDataCodec::writeInt64, value.getValues());
    }

    @Override
    protected ServerMetrics readUnchecked(InputStream in) throws IOException {
        return new ServerMetrics(readMap(in, EncodedDataCodec::readString, EncodedDataCodec::readInt64));
    }
}
