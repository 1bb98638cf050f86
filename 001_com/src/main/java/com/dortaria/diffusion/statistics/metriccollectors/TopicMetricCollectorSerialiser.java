/*
 * Encodes a topic metric collector as seven values in a fixed sequence and decodes them back into
 * a TopicMetricCollectorImpl. write takes each value through the collector interface, so any
 * implementation can be written, while readUnchecked always builds the concrete implementation.
 * The two methods must keep the same sequence, because values are told apart only by their
 * position.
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
 * {@link Metrics.TopicMetricCollector} serialiser.
 * <P>
 * Wire format (encoding as described in {@link EncodedDataCodec}):
 *
 * <ul>
 * <li>Name: (String)</li>
 * <li>Export to Prometheus flag: (Boolean)</li>
 * <li>Maximum groups: (int32)</li>
 * <li>Topic selector: (String)</li>
 * <li>Group by topic type flag: (Boolean)</li>
 * <li>Group by topic view flag: (Boolean)</li>
 * <li>Group by path prefix parts: (int32)</li>
 * </ul>
 */
@Immutable
@CommandSerialiser(spec = "protocol25-topic-metric-collector", valueType = Metrics.TopicMetricCollector.class)
public final class TopicMetricCollectorSerialiser extends
    AbstractSerialiser<Metrics.TopicMetricCollector> {

    /**
     * Emission order matches the wire format above: both flags come before the prefix length,
     * which is not the constructor's parameter order.
     */
    @Override
    public void write(OutputStream out, Metrics.TopicMetricCollector value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeBoolean(out, value.exportsToPrometheus());
        EncodedDataCodec.writeInt32(out, value.maximumGroups());
        EncodedDataCodec.writeString(out, value.getTopicSelector());
        EncodedDataCodec.writeBoolean(out, value.groupsByTopicType());
        EncodedDataCodec.writeBoolean(out, value.groupsByTopicView());
        EncodedDataCodec.writeInt32(out, value.groupByPathPrefixParts());
    }

    /**
     * Reads in exactly the order write emits. A negative prefix length in the stream makes the
     * constructor throw IllegalArgumentException.
     */
    @Override
    protected Metrics.TopicMetricCollector readUnchecked(InputStream in)
            throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final boolean exportToPrometheus = EncodedDataCodec.readBoolean(in);
        final int maximumGroups = EncodedDataCodec.readInt32(in);
        final String topicSelector = EncodedDataCodec.readString(in);
        final boolean groupByTopicType = EncodedDataCodec.readBoolean(in);
        final boolean groupByTopicView = EncodedDataCodec.readBoolean(in);
        final int groupByPathPrefixParts = EncodedDataCodec.readInt32(in);
        // Arguments follow the constructor's order, so groupByPathPrefixParts goes before
        // groupByTopicView although it was read after it. Swapping the two boolean flags would
        // still compile, so their positions need care.
        return new TopicMetricCollectorImpl(
                name,
                exportToPrometheus,
                maximumGroups,
                topicSelector,
                groupByTopicType,
                groupByPathPrefixParts,
                groupByTopicView);
    }
}
