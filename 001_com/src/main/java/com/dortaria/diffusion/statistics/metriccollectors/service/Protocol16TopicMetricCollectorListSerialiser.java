/*
 * Serialises a TopicMetricCollectorList for the protocol16 spec, handing each collector to the
 * injected protocol16 element serialiser.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16TopicMetricCollectorSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
@CommandSerialiser(spec = "protocol16-topic-metric-collectors", valueType = TopicMetricCollectorList.class)
public final class Protocol16TopicMetricCollectorListSerialiser extends AbstractSerialiser<TopicMetricCollectorList> {

    private final Protocol16TopicMetricCollectorSerialiser topicMetricCollectorSerialiser;

    public Protocol16TopicMetricCollectorListSerialiser(Protocol16TopicMetricCollectorSerialiser topicMetricCollectorSerialiser) {
        this.topicMetricCollectorSerialiser = topicMetricCollectorSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicMetricCollectorList value) throws IOException {
        // Collectors go out in list order, each encoded by the element serialiser.
        writeCollection(out, topicMetricCollectorSerialiser, value.getCollectors());
    }

    @Override
    protected TopicMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // Must use the same element serialiser as write, so the bytes decode with the format they
        // were written in.
        return new TopicMetricCollectorList(readList(in, topicMetricCollectorSerialiser));
    }
}
