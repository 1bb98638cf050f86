/*
 * Encodes one metric sample collection as its name, its unit, a one-byte type code and its
 * samples, with the samples delegated to the sample serialiser. It decodes the same sequence into
 * a MetricSampleCollectionImpl. CONVERTER fixes the byte code for each metric type in both
 * directions.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serialiser for Metrics.MetricSampleCollection protocol 26 messages.
 *
 */
@CommandSerialiser(
    spec = "protocol26-metrics-sample-collection",
    valueType = Metrics.MetricSampleCollection.class)
public final class Protocol26MetricSamplesCollectionSerialiser
    extends AbstractSerialiser<Metrics.MetricSampleCollection> {

    /**
     * A two-way table between metric types and wire codes 0 to 7. For example, GAUGE goes out as
     * 1, and a 1 read back becomes GAUGE. These codes are shared with the peer, so changing or
     * reusing one changes what existing encoded data means.
     */
    private static final EnumConverter<Metrics.MetricType> CONVERTER =
        new EnumConverter.Builder<Metrics.MetricType>(Metrics.MetricType.class)
            .bimap(0, Metrics.MetricType.COUNTER)
            .bimap(1, Metrics.MetricType.GAUGE)
            .bimap(2, Metrics.MetricType.INFO)
            .bimap(3, Metrics.MetricType.HISTOGRAM)
            .bimap(4, Metrics.MetricType.GAUGE_HISTOGRAM)
            .bimap(5, Metrics.MetricType.STATE_SET)
            .bimap(6, Metrics.MetricType.SUMMARY)
            .bimap(7, Metrics.MetricType.UNKNOWN)
            .build();

    /**
     * Used for every sample in both write and readUnchecked.
     */
    private final Protocol26MetricSampleSerialiser metricSampleSerialiser;

    /**
     * Constructor.
     *
     * @param sampleSerialiser serialiser for a sample.
     */
    public Protocol26MetricSamplesCollectionSerialiser(
        Protocol26MetricSampleSerialiser sampleSerialiser) {

        metricSampleSerialiser = sampleSerialiser;
    }


    @Override
    public void write(
        OutputStream out,
        Metrics.MetricSampleCollection sampleCollection) throws IOException {

        EncodedDataCodec.writeString(out, sampleCollection.getName());
        EncodedDataCodec.writeString(out, sampleCollection.getUnit());
        // The type code comes after name and unit and before the samples; readUnchecked reads in
        // the same order.
        EncodedDataCodec.writeByte(out,
            CONVERTER.toByte(sampleCollection.getType()));
        writeCollection(out,
            metricSampleSerialiser,
            sampleCollection.getSamples());
    }

    @Override
    protected Metrics.MetricSampleCollection readUnchecked(InputStream in)
        throws IOException {

        final String name = EncodedDataCodec.readString(in);
        final String unit = EncodedDataCodec.readString(in);
        // The byte read here is mapped back to the enum through the same table used for writing.
        final Metrics.MetricType type =
            CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final List<Metrics.MetricSample> samples =
            readCollection(in, ArrayList::new, metricSampleSerialiser);
        return new MetricSampleCollectionImpl(name,
            unit,
            type,
            samples);
    }
}
