/*
 * Encodes a MissingTopicEvent as four consecutive fields: the selector string, the session
 * property map, the list of server names and the list of server ids. The class is stateless.
 * readUnchecked reads the same fields in the same order and passes them straight to the event's
 * constructor.
 */
package com.dortaria.diffusion.command.commands.control.topics;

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
 * Serialiser for {@link MissingTopicEvent}. Writes selector, sessionProperties, serverNames, serverIds, in that order.
 */
@Immutable
@CommandSerialiser(spec = "missing-topic-event", valueType = MissingTopicEvent.class)
public final class MissingTopicEventSerialiser extends AbstractSerialiser<MissingTopicEvent> {


    /**
     * Constructor.
     */
    public MissingTopicEventSerialiser() {
    }

    @Override
    public void write(OutputStream out, MissingTopicEvent value) throws IOException {
        // The order of these four writes is the layout. Each line must keep its counterpart at the
        // same position in readUnchecked, or later fields decode from the wrong bytes.
        EncodedDataCodec.writeString(out, value.getSelector());
        SerialisationUtils.writeStringMap(out, value.getSessionProperties());
        SerialisationUtils.writeStrings(out, value.getServerNames());
        // Server names and ids go out as two independent lists. Neither is derived from the other,
        // so each is read back exactly as written.
        SerialisationUtils.writeLongs(out, value.getServerIds());
    }

    @Override
    protected MissingTopicEvent readUnchecked(InputStream in) throws IOException {
        // The reads follow write's order. A change to one method's order without the other shifts
        // every field that follows.
        final String selector = EncodedDataCodec.readString(in);
        final Map<String, String> sessionProperties = SerialisationUtils.readStringMap(in);
        final List<String> serverNames = SerialisationUtils.readStrings(in);
        final List<Long> serverIds = SerialisationUtils.readLongs(in);
        return new MissingTopicEvent(selector, sessionProperties, serverNames, serverIds);
    }
}
