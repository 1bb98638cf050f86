/*
 * Converts a SetSessionPropertiesResult to and from a stream as a single string map, under the
 * "set-session-properties-result" spec. The class keeps no state, so one instance can serve any
 * number of calls.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SetSessionPropertiesResult}. Writes allProperties, in that order.
 */
@Immutable
@CommandSerialiser(spec = "set-session-properties-result", valueType = SetSessionPropertiesResult.class)
public final class SetSessionPropertiesResultSerialiser extends AbstractSerialiser<SetSessionPropertiesResult> {


    /**
     * Constructor.
     */
    public SetSessionPropertiesResultSerialiser() {
    }

    @Override
    public void write(OutputStream out, SetSessionPropertiesResult value) throws IOException {
        // The map of previous values is the whole payload. Its layout is set by
        // SerialisationUtils.writeStringMap, which readStringMap must mirror.
        SerialisationUtils.writeStringMap(out, value.getAllProperties());
    }

    @Override
    protected SetSessionPropertiesResult readUnchecked(InputStream in) throws IOException {
        // Reads back the map that write produced and wraps it unchanged in a new result.
        final Map<String, String> allProperties = SerialisationUtils.readStringMap(in);
        return new SetSessionPropertiesResult(allProperties);
    }
}
