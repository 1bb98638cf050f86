/*
 * Writes a SessionFetchQueryResult as a 32-bit session count followed by each session's property
 * map, and reads it back the same way. An empty result is a count of zero with no maps after it.
 */
package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionFetchQueryResult}: the number of sessions, then the property map
 * of each.
 */
@Immutable
@CommandSerialiser(spec = "session-fetch-query-result", valueType = SessionFetchQueryResult.class)
public final class SessionFetchQueryResultSerialiser extends AbstractSerialiser<SessionFetchQueryResult> {

    @Override
    public void write(OutputStream out, SessionFetchQueryResult value) throws IOException {
        // The count prefix tells the reader how many maps follow, because the maps carry no end
        // marker.
        EncodedDataCodec.writeInt32(out, value.getSessions().size());
        for (Map<String, String> session : value.getSessions()) {
            SerialisationUtils.writeStringMap(out, session);
        }
    }

    @Override
    protected SessionFetchQueryResult readUnchecked(InputStream in) throws IOException {
        final int size = EncodedDataCodec.readInt32(in);
        // A negative count would make new ArrayList throw IllegalArgumentException, so it is
        // reported here as an IOException. For example, a count of -1 fails at this point.
        if (size < 0) {
            throw new IOException("Invalid session count " + size);
        }
        final List<Map<String, String>> sessions = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Maps are read in the order they were written, so session i in the written list stays
            // session i in the result.
            sessions.add(SerialisationUtils.readStringMap(in));
        }
        return new SessionFetchQueryResult(sessions);
    }
}
