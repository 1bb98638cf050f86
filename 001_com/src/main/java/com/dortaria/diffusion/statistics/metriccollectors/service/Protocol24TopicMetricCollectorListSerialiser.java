/*
 * Serialises a TopicMetricCollectorList for the protocol24 spec, passing each collector to the
 * injected protocol24 element serialiser.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol24TopicMetricCollectorSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
@CommandSerialiser(spec = "protocol24-topic-metric-collectors", valueType = TopicMetricCollectorList.class)
public final class Protocol24TopicMetricCollectorListSerialiser extends AbstractSerialiser<TopicMetricCollectorList> {

    private final Protocol24TopicMetricCollectorSerialiser topicMetricCollectorSerialiser;

    public Protocol24TopicMetricCollectorListSerialiser(Protocol24TopicMetricCollectorSerialiser topicMetricCollectorSerialiser) {
        this.topicMetricCollectorSerialiser = topicMetricCollectorSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicMetricCollectorList value) throws IOException {
        // Writes the collectors in list order, one element serialiser call each.
        writeCollection(out, topicMetricCollectorSerialiser, value.getCollectors());
    }

    @Override
    protected TopicMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // Decodes with the same element serialiser write used, then wraps the result in a new list
        // value.
        return new TopicMetricCollectorList(readList(in, topicMetricCollectorSerialiser));
    }
}
