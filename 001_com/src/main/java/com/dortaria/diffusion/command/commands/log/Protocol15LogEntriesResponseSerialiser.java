/*
 * Encodes a LogEntriesResponse as one list of strings with SerialisationUtils.writeStrings, and
 * reads it back with readStrings into a new response. Its encoding is the same as
 * Protocol18LogEntriesResponseSerialiser; the two differ only in the spec name in their
 * CommandSerialiser annotations.
 */
package com.dortaria.diffusion.command.commands.log;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link LogEntriesResponse}. Writes entries, in that order.
 */
@Immutable
@CommandSerialiser(spec = "protocol15-log-entries-response", valueType = LogEntriesResponse.class)
public final class Protocol15LogEntriesResponseSerialiser extends AbstractSerialiser<LogEntriesResponse> {


    /**
     * Constructor.
     */
    public Protocol15LogEntriesResponseSerialiser() {
    }

    @Override
    public void write(OutputStream out, LogEntriesResponse value) throws IOException {
        SerialisationUtils.writeStrings(out, value.getEntries());
    }

    @Override
    protected LogEntriesResponse readUnchecked(InputStream in) throws IOException {
        final List<String> entries = SerialisationUtils.readStrings(in);
        return new LogEntriesResponse(entries);
    }
}
