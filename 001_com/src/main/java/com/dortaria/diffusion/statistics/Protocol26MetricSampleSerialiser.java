/*
 * Encodes one metric sample as value, timestamp, name, label names and label values, in that fixed
 * order, and decodes the same order into a MetricSampleImpl.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Serialiser for Metrics.MetricSample protocol 26 messages
 *
 */
@CommandSerialiser(
    spec = "protocol26-metrics-sample",
    valueType = Metrics.MetricSample.class)
public final class Protocol26MetricSampleSerialiser
    extends AbstractSerialiser<Metrics.MetricSample> {

    @Override
    public void write(OutputStream out, Metrics.MetricSample sample)
        throws IOException {
        EncodedDataCodec.writeDouble(out, sample.getValue());
        // An absent timestamp is written as -1, so -1 is reserved to mean "no timestamp".
        EncodedDataCodec.writeInt64(out, sample.getTimestamp().orElse(-1L));
        EncodedDataCodec.writeString(out, sample.getName());

        // both lists of the same size.
        assert sample.getLabelNames().size() == sample.getLabelValues().size();
        // Names are written before values; reading depends on this order to pair labels by index.
        writeStrings(out, sample.getLabelNames());
        writeStrings(out, sample.getLabelValues());
    }

    @Override
    protected Metrics.MetricSample readUnchecked(InputStream in)
        throws IOException {
        final double value = EncodedDataCodec.readDouble(in);
        final long timestamp = EncodedDataCodec.readInt64(in);
        final String name = EncodedDataCodec.readString(in);
        final List<String> labelNames = readStrings(in);
        final List<String> labelValues = readStrings(in);

        // both lists of the same size.
        assert labelNames.size() == labelValues.size();

        // A timestamp of -1 turns back into null, so a sample actually stamped -1 reads back with
        // no timestamp. The size checks above run only when assertions are enabled.
        return new MetricSampleImpl(
            name,
            labelNames,
            labelValues,
            timestamp == -1 ? null : timestamp,
            value);
    }
}
