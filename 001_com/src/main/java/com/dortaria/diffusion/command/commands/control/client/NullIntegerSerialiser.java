package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Integer serialiser for protocols whose reply carries no data. Nothing is written; reading gives
 * null.
 */
@Immutable
@CommandSerialiser(spec = "null-integer", valueType = Integer.class)
public final class NullIntegerSerialiser extends AbstractSerialiser<Integer> {

    @Override
    public void write(OutputStream out, Integer value) throws IOException {
        // Nothing to write
    }

    @Override
    protected Integer readUnchecked(InputStream in) throws IOException {
        // This returns null, not 0. Callers must check for null before unboxing, because unboxing
        // null throws NullPointerException.
        return null;
    }
}
