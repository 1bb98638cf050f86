/*
 * Writes a SessionFetchQuery as its filter string followed by its property names, and reads them
 * back in that order.
 */
package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionFetchQuery}. Writes filter, properties, in that order.
 */
@Immutable
@CommandSerialiser(spec = "session-fetch-query", valueType = SessionFetchQuery.class)
public final class SessionFetchQuerySerialiser extends AbstractSerialiser<SessionFetchQuery> {


    /**
     * Constructor.
     */
    public SessionFetchQuerySerialiser() {
    }

    @Override
    public void write(OutputStream out, SessionFetchQuery value) throws IOException {
        EncodedDataCodec.writeString(out, value.getFilter());
        // The order of the names on the wire follows the iteration order of the set that is passed
        // in.
        SerialisationUtils.writeStrings(out, value.getProperties());
    }

    @Override
    protected SessionFetchQuery readUnchecked(InputStream in) throws IOException {
        final String filter = EncodedDataCodec.readString(in);
        // The names read are copied into a HashSet, so their order is lost and duplicates
        // collapse. For example, names read as a, b, a become the set {a, b}.
        final Set<String> properties = new HashSet<>(SerialisationUtils.readStrings(in));
        return new SessionFetchQuery(filter, properties);
    }
}
