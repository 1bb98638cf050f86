/*
 * Encodes a metrics result as a map from server name strings to each server's list of sample
 * collections, and decodes it back. Keys use the codec's string encoding. Each value is handed to
 * the injected collection-list serialiser, so both directions share the per-server format.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link MetricsResultImpl} for protocol version 26.
 */
@CommandSerialiser(
    spec = "protocol26-metrics-result",
    valueType = MetricsResultImpl.class
)
public final class Protocol26MetricsResultSerialiser
    extends AbstractSerialiser<MetricsResultImpl> {

    /**
     * Handles the value of each map entry in both write and read. Using the same instance on both
     * sides keeps the per-server encoding symmetric.
     */
    private final Protocol26MetricSamplesCollectionListSerialiser collectionListSerialiser;

    /**
     * Constructor.
     *
     * @param collectionListSerialiser     serialiser for the metrics for a single server
     */
    public Protocol26MetricsResultSerialiser(
        Protocol26MetricSamplesCollectionListSerialiser collectionListSerialiser
    ) {
        this.collectionListSerialiser = collectionListSerialiser;
    }

    @Override
    public void write(
        OutputStream outputStream,
        MetricsResultImpl value
    ) throws IOException {

        // Keys are written with writeString and values with the collection-list serialiser.
        // readUnchecked must pair these with readString and the same serialiser, or entries will
        // be misread.
        writeMap(
            outputStream,
            EncodedDataCodec::writeString,
            collectionListSerialiser,
            value.samplesByServer()
        );
    }

    @Override
    protected MetricsResultImpl readUnchecked(InputStream inputStream)
        throws IOException {

        // The decoded map is passed straight to MetricsResultImpl.
        return new MetricsResultImpl(
            readMap(inputStream, EncodedDataCodec::readString, collectionListSerialiser)
        );
    }
}
