/*
 * Sends the metadata of the event that a time series update wrote. Both directions are handed to
 * EventMetadataImpl, so the bytes match the metadata blocks inside range query results.
 */
package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the metadata of the event a time series update wrote.
 */
@Immutable
@CommandSerialiser(spec = "time-series-update-response", valueType = TimeSeries.EventMetadata.class)
public final class TimeSeriesUpdateResponseSerialiser extends AbstractSerialiser<TimeSeries.EventMetadata> {

    @Override
    public void write(OutputStream out, TimeSeries.EventMetadata value) throws IOException {
        EventMetadataImpl.writeMetadata(out, value);
    }

    @Override
    protected TimeSeries.EventMetadata readUnchecked(InputStream in) throws IOException {
        // The EventMetadataImpl that readMetadata builds is returned as the interface type.
        return EventMetadataImpl.readMetadata(in);
    }
}
