/*
 * Serialises a SessionMetricCollectorList for the protocol16 spec by passing each collector to the
 * injected per-collector serialiser.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16SessionMetricCollectorSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
@CommandSerialiser(spec = "protocol16-session-metric-collectors", valueType = SessionMetricCollectorList.class)
public final class Protocol16SessionMetricCollectorListSerialiser extends AbstractSerialiser<SessionMetricCollectorList> {

    /**
     * Fixes how each collector is encoded; this class only adds the collection handling inherited
     * from AbstractSerialiser.
     */
    private final Protocol16SessionMetricCollectorSerialiser sessionMetricCollectorSerialiser;

    public Protocol16SessionMetricCollectorListSerialiser(Protocol16SessionMetricCollectorSerialiser sessionMetricCollectorSerialiser) {
        this.sessionMetricCollectorSerialiser = sessionMetricCollectorSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionMetricCollectorList value) throws IOException {
        // Collectors are written in list order, and reading them back needs this same element
        // serialiser to decode them.
        writeCollection(out, sessionMetricCollectorSerialiser, value.getCollectors());
    }

    @Override
    protected SessionMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // The decoded list becomes the wrapper's content, and the wrapper's equality then rests on
        // that list.
        return new SessionMetricCollectorList(readList(in, sessionMetricCollectorSerialiser));
    }
}
