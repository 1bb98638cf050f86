/*
 * Writes and reads a SessionMetricCollectorList as a collection of collectors, each handled by the
 * element serialiser given at construction. write and readUnchecked use the same element
 * serialiser, so both directions share one element format. The list framing around the elements
 * comes from the inherited writeCollection and readList.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialises a SessionMetricCollectorList for the "session-metric-collectors" spec, delegating
 * each element to the current session collector serialiser.
 */
@Immutable
@CommandSerialiser(spec = "session-metric-collectors", valueType = SessionMetricCollectorList.class)
public final class SessionMetricCollectorListSerialiser extends AbstractSerialiser<SessionMetricCollectorList> {

    /**
     * Set once in the constructor and used for every element, in both directions.
     */
    private final SessionMetricCollectorSerialiser sessionMetricCollectorSerialiser;

    /**
     * Constructor.
     *
     * @param sessionMetricCollectorSerialiser the element serialiser
     */
    public SessionMetricCollectorListSerialiser(SessionMetricCollectorSerialiser sessionMetricCollectorSerialiser) {
        this.sessionMetricCollectorSerialiser = sessionMetricCollectorSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionMetricCollectorList value) throws IOException {
        // Only the collectors are written, and readUnchecked rebuilds the list from them alone.
        writeCollection(out, sessionMetricCollectorSerialiser, value.getCollectors());
    }

    @Override
    protected SessionMetricCollectorList readUnchecked(InputStream in) throws IOException {
        return new SessionMetricCollectorList(readList(in, sessionMetricCollectorSerialiser));
    }
}
