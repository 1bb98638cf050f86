/*
 * Encodes a topic metric collector in its shortest layout: name, export flag, topic selector
 * string and group-by-topic-type flag. On reading, the fields the layout lacks are filled with
 * fixed values. The group limit becomes Integer.MAX_VALUE, the path-prefix parts become 0 and the
 * final flag becomes false.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Metrics.TopicMetricCollector} for protocol
 * version 16.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol16-topic-metric-collector",
    valueType = Metrics.TopicMetricCollector.class
)
@SuppressWarnings("deprecation")
public final class Protocol16TopicMetricCollectorSerialiser
    extends AbstractSerialiser<Metrics.TopicMetricCollector> {

    @Override
    public void write(
        OutputStream outputStream,
        Metrics.TopicMetricCollector value
    ) throws IOException {
        // The order is name, export flag, selector, type flag, and readUnchecked must read in
        // exactly the same order.
        EncodedDataCodec.writeString(outputStream, value.getName());
        EncodedDataCodec.writeBoolean(outputStream, value.exportsToPrometheus());
        EncodedDataCodec.writeString(outputStream, value.getTopicSelector());
        EncodedDataCodec.writeBoolean(outputStream, value.groupsByTopicType());
    }

    @Override
    protected Metrics.TopicMetricCollector readUnchecked(InputStream inputStream)
        throws IOException {
        final String name = EncodedDataCodec.readString(inputStream);
        final boolean exportToPrometheus = EncodedDataCodec.readBoolean(inputStream);
        final String topicSelector = EncodedDataCodec.readString(inputStream);
        final boolean groupByTopicType = EncodedDataCodec.readBoolean(inputStream);
        // The last three values are fixed: Integer.MAX_VALUE, 0 and false. Here 0 and false match
        // the builder's defaults for path-prefix parts and the topic-view flag. Any other values
        // on the written collector are lost.
        return new TopicMetricCollectorImpl(
            name,
            exportToPrometheus,
            Integer.MAX_VALUE,
            topicSelector,
            groupByTopicType,
            0,
            false
        );
    }
}
