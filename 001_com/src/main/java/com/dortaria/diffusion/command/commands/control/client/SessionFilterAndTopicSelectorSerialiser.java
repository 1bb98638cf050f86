/*
 * Converts a session filter and topic selector pair to and from a stream as two consecutive
 * encoded strings, filter first. The encoding carries no field markers, so write and readUnchecked
 * must keep the same field order: the reader simply takes the first string as the filter and the
 * second as the selector.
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
 * Serialiser for {@link SessionFilterAndTopicSelector}. Writes filter, selector, in that order.
 */
@Immutable
@CommandSerialiser(spec = "session-filter-and-topic-selector", valueType = SessionFilterAndTopicSelector.class)
public final class SessionFilterAndTopicSelectorSerialiser extends AbstractSerialiser<SessionFilterAndTopicSelector> {


    /**
     * Constructor.
     */
    public SessionFilterAndTopicSelectorSerialiser() {
    }

    @Override
    public void write(OutputStream out, SessionFilterAndTopicSelector value) throws IOException {
        EncodedDataCodec.writeString(out, value.getFilter());
        EncodedDataCodec.writeString(out, value.getSelector());
    }

    @Override
    protected SessionFilterAndTopicSelector readUnchecked(InputStream in) throws IOException {
        // Swapping these two reads would exchange filter and selector without any error, since
        // both are plain strings.
        final String filter = EncodedDataCodec.readString(in);
        final String selector = EncodedDataCodec.readString(in);
        return new SessionFilterAndTopicSelector(filter, selector);
    }
}
