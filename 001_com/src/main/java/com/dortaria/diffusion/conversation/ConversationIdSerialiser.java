/*
 * Writes and reads a conversation id as its raw 64-bit number.
 */
package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser of {@link ConversationId}: the id as a varint-encoded 64-bit
 * value.
 */
@CommandSerialiser(spec = "conversation-id", valueType = ConversationId.class)
public final class ConversationIdSerialiser extends AbstractSerialiser<ConversationId> {

    @Override
    public void write(OutputStream out, ConversationId value) throws IOException {
        // The signed long keeps the bit pattern of the unsigned id, so an id above Long.MAX_VALUE
        // is written as a negative value and comes back unchanged.
        EncodedDataCodec.writeInt64(out, value.getId());
    }

    @Override
    protected ConversationId readUnchecked(InputStream in) throws IOException {
        // A fresh instance is made even for 0, which still equals ONEWAY_CID because equality
        // compares only the number.
        return new ConversationId(EncodedDataCodec.readInt64(in));
    }
}
