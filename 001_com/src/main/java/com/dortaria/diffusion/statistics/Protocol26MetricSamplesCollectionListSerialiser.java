/*
 * Encodes a list of metric sample collections by handing each element to the collection serialiser
 * given at construction. It decodes into a new MetricSampleCollectionList backed by an ArrayList.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Serialiser for list of Metrics.MetricSampleCollection
 *
 */
@CommandSerialiser(
    spec = "protocol26-metrics-sample-collection-list",
    valueType = MetricSampleCollectionList.class)
public final class Protocol26MetricSamplesCollectionListSerialiser
    extends AbstractSerialiser<MetricSampleCollectionList> {

    /**
     * Supplied by the caller and used in both directions, so writer and reader always agree on the
     * per-collection format.
     */
    private final Protocol26MetricSamplesCollectionSerialiser
        collectionSerialiser;

    /**
     * Constructor.
     *
     * @param collectionSerialiser serialiser for collection of samples.
     */
    public Protocol26MetricSamplesCollectionListSerialiser(
        Protocol26MetricSamplesCollectionSerialiser collectionSerialiser) {

        this.collectionSerialiser = collectionSerialiser;
    }

    @Override
    public void write(OutputStream out,
        MetricSampleCollectionList value) throws IOException {

        // Each collection is written through collectionSerialiser, so the element layout is
        // whatever that serialiser defines.
        writeCollection(out,
            collectionSerialiser,
            value.getSampleCollections());
    }

    @Override
    protected MetricSampleCollectionList readUnchecked(InputStream in)
        throws IOException {

        return new MetricSampleCollectionList(readCollection(in,
            ArrayList::new,
            collectionSerialiser));
    }

}
