/*
 * Reads and writes unsubscription notifications as an int32 topic id followed by a single reason
 * byte. Subclasses supply only the reason code table through the constructor, and because write
 * and readUnchecked are final they cannot change this layout.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics.UnsubscribeReason;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UnsubscriptionNotification}: the topic id, then the reason code. Each
 * protocol version supplies its own reason code table.
 */
@Immutable
public abstract class AbstractUnsubscriptionNotificationSerialiser
    extends AbstractSerialiser<UnsubscriptionNotification> {

    /**
     * Used in both directions, so a reason written by one instance decodes to the same reason when
     * the same instance reads it back.
     */
    private final EnumConverter<UnsubscribeReason> theReasons;

    /**
     * Constructor.
     *
     * @param reasons the reason code table
     */
    protected AbstractUnsubscriptionNotificationSerialiser(EnumConverter<UnsubscribeReason> reasons) {
        theReasons = reasons;
    }

    @Override
    public final void write(OutputStream out, UnsubscriptionNotification value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        EncodedDataCodec.writeByte(out, theReasons.toByte(value.getReason()));
    }

    @Override
    protected final UnsubscriptionNotification readUnchecked(InputStream in) throws IOException {
        // The id is read into a local first so it is consumed before the reason byte, matching the
        // order write uses.
        final int topicId = EncodedDataCodec.readInt32(in);
        return new UnsubscriptionNotification(topicId, theReasons.fromByte(EncodedDataCodec.readByte(in)));
    }
}
