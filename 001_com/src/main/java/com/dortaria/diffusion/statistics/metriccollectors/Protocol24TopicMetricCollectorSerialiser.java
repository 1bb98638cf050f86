/*
 * Encodes a topic metric collector in a layout that adds two 32-bit integers to the older form.
 * The group limit follows the export flag, and the path-prefix part count follows the type flag.
 * There is no field for the topic-view flag, so every collector read here gets false for it.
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
 * version 24.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol24-topic-metric-collector",
    valueType = Metrics.TopicMetricCollector.class
)
@SuppressWarnings("deprecation")
public final class Protocol24TopicMetricCollectorSerialiser
    extends AbstractSerialiser<Metrics.TopicMetricCollector> {

    @Override
    public void write(
        OutputStream outputStream,
        Metrics.TopicMetricCollector value
    ) throws IOException {
        EncodedDataCodec.writeString(outputStream, value.getName());
        EncodedDataCodec.writeBoolean(outputStream, value.exportsToPrometheus());
        // The group limit is written right after the export flag, and readUnchecked reads it in
        // that same position.
        EncodedDataCodec.writeInt32(outputStream, value.maximumGroups());
        EncodedDataCodec.writeString(outputStream, value.getTopicSelector());
        EncodedDataCodec.writeBoolean(outputStream, value.groupsByTopicType());
        // The prefix-part count goes last, as a 32-bit integer.
        EncodedDataCodec.writeInt32(outputStream, value.groupByPathPrefixParts());
    }

    @Override
    protected Metrics.TopicMetricCollector readUnchecked(InputStream inputStream)
        throws IOException {
        final String name = EncodedDataCodec.readString(inputStream);
        final boolean exportToPrometheus = EncodedDataCodec.readBoolean(inputStream);
        // This value reaches AbstractMetricCollector, whose constructor throws
        // IllegalArgumentException if it is below 1. A zero on the stream therefore makes the read
        // fail.
        final int maximumGroups = EncodedDataCodec.readInt32(inputStream);
        final String topicSelector = EncodedDataCodec.readString(inputStream);
        final boolean groupByTopicType = EncodedDataCodec.readBoolean(inputStream);
        final int groupByPathPrefixParts = EncodedDataCodec.readInt32(inputStream);
        // The final argument is false because the layout has no topic-view flag. A collector
        // written with that flag set reads back without it.
        return new TopicMetricCollectorImpl(
            name,
            exportToPrometheus,
            maximumGroups,
            topicSelector,
            groupByTopicType,
            groupByPathPrefixParts,
            false
        );
    }
}
