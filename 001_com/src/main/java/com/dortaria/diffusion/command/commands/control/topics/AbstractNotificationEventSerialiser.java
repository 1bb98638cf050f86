/*
 * Gives the notification event serialisers a shared one-byte encoding of NotificationType. Writing
 * uses the constant's ordinal, and reading uses a bounds-checked array lookup.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.TopicNotificationListener.NotificationType;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * Base of the topic notification event serialisers: the notification type is one byte, its
 * position.
 *
 * @param <E> the event type
 */
@Immutable
abstract class AbstractNotificationEventSerialiser<E> extends AbstractSerialiser<E> {

    /**
     * Built once so that readType does not call values() on each read. Index i holds the constant
     * whose ordinal is i.
     */
    private static final NotificationType[] TYPES = NotificationType.values();

    static byte toByte(NotificationType type) {
        return (byte) type.ordinal();
    }

    static NotificationType readType(InputStream in) throws IOException {
        final byte b = EncodedDataCodec.readByte(in);
        // A byte outside 0 to TYPES.length - 1 fails with IOException. For example, with four
        // constants, 3 decodes but 4 or -1 throws. Reordering the enum's constants changes every
        // encoded value.
        if (b < 0 || b >= TYPES.length) {
            throw new IOException("Invalid notification type " + b);
        }
        return TYPES[b];
    }
}
