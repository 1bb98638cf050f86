package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link CountOrParserErrors} serialiser for protocols whose reply carries no data. Nothing is
 * written; reading gives a count of 0.
 */
@Immutable
@CommandSerialiser(spec = "null-count-or-parser-errors", valueType = CountOrParserErrors.class)
public final class NullCountOrParserSerialiser extends AbstractSerialiser<CountOrParserErrors> {

    @Override
    public void write(OutputStream out, CountOrParserErrors value) throws IOException {
        // Nothing to write
    }

    @Override
    protected CountOrParserErrors readUnchecked(InputStream in) throws IOException {
        // Nothing is read, to match write. The reader always gets a fresh count of 0, so any count
        // set on the writing side is lost.
        return new CountOrParserErrors(0);
    }
}
