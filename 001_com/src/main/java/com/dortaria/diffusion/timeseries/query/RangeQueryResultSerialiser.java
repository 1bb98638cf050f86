/*
 * Converts a range query result to and from a byte stream. write emits the value data type name,
 * then the selected count as a 64-bit integer, then the events through writeCollection with
 * writeEvent. readUnchecked reads the same fields back in the same order and rebuilds the events
 * with readList and readEvent. writeEvent and readEvent must stay mirror images, because the
 * stream holds nothing that marks where a field begins.
 */
package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RangeQueryResult}: the value data type name, the selected count, then
 * the events. Each event is a flag telling whether it is an edit, the metadata of the original
 * event if it is, its own metadata, then its value.
 */
@Immutable
@CommandSerialiser(spec = "range-query-result", valueType = RangeQueryResult.class)
public final class RangeQueryResultSerialiser extends AbstractSerialiser<RangeQueryResult> {

    @Override
    public void write(OutputStream out, RangeQueryResult value) throws IOException {
        EncodedDataCodec.writeString(out, value.getValueDataType());
        EncodedDataCodec.writeInt64(out, value.getSelectedCount());
        writeCollection(out, RangeQueryResultSerialiser::writeEvent, value.getEvents());
    }

    @Override
    protected RangeQueryResult readUnchecked(InputStream in) throws IOException {
        final String valueDataType = EncodedDataCodec.readString(in);
        final long selectedCount = EncodedDataCodec.readInt64(in);
        return new RangeQueryResult(valueDataType, selectedCount, readList(in, RangeQueryResultSerialiser::readEvent));
    }

    private static void writeEvent(OutputStream out, EventImpl<Bytes> event) throws IOException {
        final boolean isEdit = event.isEditEvent();
        // The flag goes first so that readEvent knows, before reading any metadata, whether a
        // second metadata block for the original event follows.
        EncodedDataCodec.writeBoolean(out, isEdit);
        if (isEdit) {
            EventMetadataImpl.writeMetadata(out, event.originalEvent());
        }
        EventMetadataImpl.writeMetadata(out, event);
        EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(event.value()));
    }

    private static EventImpl<Bytes> readEvent(InputStream in) throws IOException {
        final boolean isEdit = EncodedDataCodec.readBoolean(in);
        // Original metadata is present only when the flag is set; for a plain event nothing was
        // written for it.
        final EventMetadataImpl original = isEdit ? EventMetadataImpl.readMetadata(in) : null;
        final EventMetadataImpl metadata = EventMetadataImpl.readMetadata(in);
        final Bytes value = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        // A plain event is passed its own metadata as the original rather than null.
        return EventImpl.createEvent(metadata, isEdit ? original : metadata, value);
    }
}
