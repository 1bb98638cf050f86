/*
 * Converts a request to set queue conflation for filter-selected sessions to and from a stream, as
 * an encoded string followed by an encoded boolean. No count or tag precedes the fields, so write
 * and readUnchecked must agree on the order: filter, then flag.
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
 * Serialiser for {@link SetClientQueueConflationFilterRequest}. Writes filter, conflate, in that order.
 */
@Immutable
@CommandSerialiser(spec = "set-client-queue-conflation-filter-request", valueType = SetClientQueueConflationFilterRequest.class)
public final class SetClientQueueConflationFilterRequestSerialiser extends AbstractSerialiser<SetClientQueueConflationFilterRequest> {


    /**
     * Constructor.
     */
    public SetClientQueueConflationFilterRequestSerialiser() {
    }

    @Override
    public void write(OutputStream out, SetClientQueueConflationFilterRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getFilter());
        EncodedDataCodec.writeBoolean(out, value.isConflate());
    }

    @Override
    protected SetClientQueueConflationFilterRequest readUnchecked(InputStream in) throws IOException {
        final String filter = EncodedDataCodec.readString(in);
        // Any new field must be appended at the same position in write as here.
        final boolean conflate = EncodedDataCodec.readBoolean(in);
        return new SetClientQueueConflationFilterRequest(filter, conflate);
    }
}
