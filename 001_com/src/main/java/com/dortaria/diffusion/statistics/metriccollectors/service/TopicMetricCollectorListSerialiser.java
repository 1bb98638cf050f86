/*
 * Serialises a TopicMetricCollectorList for the protocol25 spec, encoding each collector with
 * TopicMetricCollectorSerialiser and its seven-value format.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
@CommandSerialiser(spec = "protocol25-topic-metric-collectors", valueType = TopicMetricCollectorList.class)
public final class TopicMetricCollectorListSerialiser extends AbstractSerialiser<TopicMetricCollectorList> {

    /**
     * Supplies the per-collector encoding; the protocol16 and protocol24 list serialisers plug in
     * their own element serialisers instead.
     */
    private final TopicMetricCollectorSerialiser topicMetricCollectorSerialiser;

    public TopicMetricCollectorListSerialiser(TopicMetricCollectorSerialiser topicMetricCollectorSerialiser) {
        this.topicMetricCollectorSerialiser = topicMetricCollectorSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicMetricCollectorList value) throws IOException {
        // Collectors are written in list order, each as the seven values the element serialiser
        // emits.
        writeCollection(out, topicMetricCollectorSerialiser, value.getCollectors());
    }

    @Override
    protected TopicMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // Reads elements with the same serialiser, so each comes back as a
        // TopicMetricCollectorImpl.
        return new TopicMetricCollectorList(readList(in, topicMetricCollectorSerialiser));
    }
}
