/*
 * Encodes a session metric collector in the full layout, including its group limit: name, export
 * flag, 32-bit limit, remove-no-matches flag, session filter, then the group-by property names.
 * readUnchecked reads the same fields in the same order and builds a SessionMetricCollectorImpl.
 * Every field therefore survives a round trip. Unlike the protocol 16 layout, the limit sits
 * between the export flag and the remove flag.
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
 * Serialiser for {@link Metrics.SessionMetricCollector}.
 */
@Immutable
@CommandSerialiser(
    spec = "session-metric-collector",
    valueType = Metrics.SessionMetricCollector.class
)
public final class SessionMetricCollectorSerialiser
    extends AbstractSerialiser<Metrics.SessionMetricCollector> {

    @Override
    public void write(
        OutputStream outputStream,
        Metrics.SessionMetricCollector value
    ) throws IOException {
        EncodedDataCodec.writeString(outputStream, value.getName());
        EncodedDataCodec.writeBoolean(outputStream, value.exportsToPrometheus());
        // The limit goes as a 32-bit integer between the two booleans, and the reader must expect
        // it there.
        EncodedDataCodec.writeInt32(outputStream, value.maximumGroups());
        EncodedDataCodec.writeBoolean(outputStream, value.removesMetricsWithNoMatches());
        EncodedDataCodec.writeString(outputStream, value.getSessionFilter());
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
        // A value below 1 makes the SessionMetricCollectorImpl constructor throw
        // IllegalArgumentException, so such a stream cannot be read.
        final int maximumGroups = EncodedDataCodec.readInt32(inputStream);
        final boolean removeMetricsWithNoMatches = (EncodedDataCodec.readBoolean(inputStream));
        final String sessionFilter = EncodedDataCodec.readString(inputStream);
        // The list is rebuilt in the same order as written, which matters because equality is
        // order-sensitive.
        final List<String> groupByProperties = readCollection(
            inputStream,
            ArrayList::new,
            EncodedDataCodec::readString
        );
        // A new ArrayList is handed over, so no other code holds a reference to the list that the
        // collector wraps.
        return new SessionMetricCollectorImpl(
            name,
            exportToPrometheus,
            maximumGroups,
            removeMetricsWithNoMatches,
            sessionFilter,
            groupByProperties
        );
    }
}
