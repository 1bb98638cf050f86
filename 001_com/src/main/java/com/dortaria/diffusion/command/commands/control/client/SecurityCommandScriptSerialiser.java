/*
 * Encodes a security command script as a single string and decodes it back, holding no state of
 * its own.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SecurityCommandScript}. Writes script, in that order.
 */
@Immutable
@CommandSerialiser(spec = "security-command-script", valueType = SecurityCommandScript.class)
public final class SecurityCommandScriptSerialiser extends AbstractSerialiser<SecurityCommandScript> {


    /**
     * Constructor.
     */
    public SecurityCommandScriptSerialiser() {
    }

    @Override
    public void write(OutputStream out, SecurityCommandScript value) throws IOException {
        // The whole encoding is this one string, with nothing written before or after it.
        EncodedDataCodec.writeString(out, value.getScript());
    }

    @Override
    protected SecurityCommandScript readUnchecked(InputStream in) throws IOException {
        // Reads the one string that write produced and wraps it in a new script.
        final String script = EncodedDataCodec.readString(in);
        return new SecurityCommandScript(script);
    }
}
