/*
 * Encodes a status item as a level byte, a millisecond timestamp, the title, and a presence byte
 * that is followed by the description only when there is one. Reading follows the same order and
 * builds a GatewayStatusItem.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Gateway.StatusItem}: level byte, timestamp in milliseconds, title, then
 * an optional description preceded by a presence byte.
 */
@Immutable
public final class GatewayStatusItemSerialiser extends AbstractSerialiser<Gateway.StatusItem> {

    /**
     * Cached because values() returns a new array on each call. The level byte is an index into
     * this array, so reordering the Level constants changes the meaning of bytes already written.
     */
    private static final Gateway.StatusItem.Level[] LEVELS = Gateway.StatusItem.Level.values();

    @Override
    public void write(OutputStream out, Gateway.StatusItem item) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) item.getLevel().ordinal());
        // toEpochMilli drops any sub-millisecond part, so an item read back can carry a different
        // timestamp and compare unequal to the one written.
        EncodedDataCodec.writeInt64(out, item.getTimestamp().toEpochMilli());
        EncodedDataCodec.writeString(out, item.getTitle());
        final String description = item.getDescription();
        if (description == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, description);
        }
    }

    @Override
    protected Gateway.StatusItem readUnchecked(InputStream in) throws IOException {
        final int level = EncodedDataCodec.readByte(in);
        // Rejects an out-of-range level before LEVELS is indexed. For example, with three levels a
        // byte of 3 raises IOException here instead of ArrayIndexOutOfBoundsException.
        if (level < 0 || level >= LEVELS.length) {
            throw new IOException("Invalid status level " + level);
        }
        final Instant timestamp = Instant.ofEpochMilli(EncodedDataCodec.readInt64(in));
        final String title = EncodedDataCodec.readString(in);
        // Only 0 means there is no description; any other presence byte leads to a string read. A
        // null description therefore round-trips as null, separately from an empty string.
        final String description = EncodedDataCodec.readByte(in) == 0 ? null : EncodedDataCodec.readString(in);
        return new GatewayStatusItem(LEVELS[level], timestamp, title, description);
    }
}
