/*
 * Encodes a session metric collector in a layout that has no group limit: name, export flag,
 * remove-no-matches flag, session filter, then the list of group-by property names. Reading gives
 * back a SessionMetricCollectorImpl whose limit is always Integer.MAX_VALUE. Any limit set on the
 * written collector is therefore dropped in transit.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Metrics.SessionMetricCollector} for protocol
 * version 16.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol16-session-metric-collector",
    valueType = Metrics.SessionMetricCollector.class
)
public final class Protocol16SessionMetricCollectorSerialiser
    extends AbstractSerialiser<Metrics.SessionMetricCollector> {

    @Override
    public void write(
        OutputStream outputStream,
        Metrics.SessionMetricCollector value
    ) throws IOException {
        // The field order here must match readUnchecked exactly, since fields are not tagged.
        EncodedDataCodec.writeString(outputStream, value.getName());
        EncodedDataCodec.writeBoolean(outputStream, value.exportsToPrometheus());
        EncodedDataCodec.writeBoolean(outputStream, value.removesMetricsWithNoMatches());
        EncodedDataCodec.writeString(outputStream, value.getSessionFilter());
        // writeCollection writes the property names in list order. The reader rebuilds them in
        // that same order.
        writeCollection(
            outputStream,
            EncodedDataCodec::writeString,
            value.getGroupByProperties()
        );
    }

    @Override
    protected Metrics.SessionMetricCollector readUnchecked(InputStream inputStream)
        throws IOException {
        final String name = EncodedDataCodec.readString(inputStream);
        final boolean exportToPrometheus = EncodedDataCodec.readBoolean(inputStream);
        final boolean removeMetricsWithNoMatches = (EncodedDataCodec.readBoolean(inputStream));
        final String sessionFilter = EncodedDataCodec.readString(inputStream);
        // An ArrayList keeps both the order and any duplicates of the property names.
        final List<String> groupByProperties = readCollection(
            inputStream,
            ArrayList::new,
            EncodedDataCodec::readString
        );
        // The layout carries no limit, so Integer.MAX_VALUE is supplied. A collector written with
        // a limit of 10 reads back with Integer.MAX_VALUE and no longer equals the original.
        return new SessionMetricCollectorImpl(
            name,
            exportToPrometheus,
            Integer.MAX_VALUE,
            removeMetricsWithNoMatches,
            sessionFilter,
            groupByProperties
        );
    }
}
