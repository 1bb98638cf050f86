/*
 * Converts a request to change properties of filter-selected sessions to and from a stream. The
 * filter string is written first, then the properties to set as a string map, then the names to
 * remove as a string list. There are no field tags, so the read order in readUnchecked must match
 * the write order exactly.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SetSessionPropertiesFilterRequest}. Writes filter, overwriteProperties, removeProperties, in that order.
 */
@Immutable
@CommandSerialiser(spec = "set-session-properties-filter-request", valueType = SetSessionPropertiesFilterRequest.class)
public final class SetSessionPropertiesFilterRequestSerialiser extends AbstractSerialiser<SetSessionPropertiesFilterRequest> {


    /**
     * Constructor.
     */
    public SetSessionPropertiesFilterRequestSerialiser() {
    }

    @Override
    public void write(OutputStream out, SetSessionPropertiesFilterRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getFilter());
        // Overwrite entries come before removals on the wire, so readUnchecked reads the map
        // before the list.
        SerialisationUtils.writeStringMap(out, value.getOverwriteProperties());
        SerialisationUtils.writeStrings(out, value.getRemoveProperties());
    }

    @Override
    protected SetSessionPropertiesFilterRequest readUnchecked(InputStream in) throws IOException {
        final String filter = EncodedDataCodec.readString(in);
        final Map<String, String> overwriteProperties = SerialisationUtils.readStringMap(in);
        // The decoded map and list are passed to the request as they are, without copying.
        final List<String> removeProperties = SerialisationUtils.readStrings(in);
        return new SetSessionPropertiesFilterRequest(filter, overwriteProperties, removeProperties);
    }
}
