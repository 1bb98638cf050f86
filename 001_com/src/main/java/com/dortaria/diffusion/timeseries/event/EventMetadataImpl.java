package com.dortaria.diffusion.timeseries.event;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TimeSeries.EventMetadata}.
 */
@Immutable
public final class EventMetadataImpl implements TimeSeries.EventMetadata {

    private final long theSequence;
    private final long theTimestamp;
    private final String theAuthor;

    /**
     * Constructor.
     *
     * @param sequence the sequence number of the event
     * @param timestamp the time of the event in milliseconds since the epoch
     * @param author the principal that wrote the event
     */
    public EventMetadataImpl(long sequence, long timestamp, String author) {
        // Any long is accepted for sequence and timestamp; no range is checked.
        theSequence = sequence;
        theTimestamp = timestamp;
        // The author is required, so equals and hashCode use it without a null check.
        theAuthor = Objects.requireNonNull(author, "author is null");
    }

    @Override
    public long sequence() {
        return theSequence;
    }

    @Override
    public long timestamp() {
        return theTimestamp;
    }

    @Override
    public String author() {
        return theAuthor;
    }

    /**
     * Writes metadata as the sequence, the timestamp, then the author.
     *
     * @param out the stream
     * @param metadata the metadata
     * @throws IOException if writing fails
     */
    public static void writeMetadata(OutputStream out, TimeSeries.EventMetadata metadata) throws IOException {
        // This field order is the wire format. readMetadata reads sequence, timestamp, then
        // author, so the two methods must change together.
        EncodedDataCodec.writeInt64(out, metadata.sequence());
        EncodedDataCodec.writeInt64(out, metadata.timestamp());
        EncodedDataCodec.writeString(out, metadata.author());
    }

    /**
     * Reads metadata written by {@link #writeMetadata}.
     *
     * @param in the stream
     * @return the metadata
     * @throws IOException if the input ended or is malformed
     */
    public static EventMetadataImpl readMetadata(InputStream in) throws IOException {
        final long sequence = EncodedDataCodec.readInt64(in);
        final long timestamp = EncodedDataCodec.readInt64(in);
        final String author = EncodedDataCodec.readString(in);
        // Decoded data goes through the constructor, so the non-null author check also applies to
        // it.
        return new EventMetadataImpl(sequence, timestamp, author);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventMetadataImpl)) {
            return false;
        }
        final EventMetadataImpl other = (EventMetadataImpl) o;
        // All three fields count, so metadata with the same sequence but a different timestamp or
        // author is not equal.
        return theSequence == other.theSequence &&
            theTimestamp == other.theTimestamp &&
            theAuthor.equals(other.theAuthor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSequence, theTimestamp, theAuthor);
    }

    @Override
    public String toString() {
        return "EventMetadata[sequence=" + theSequence + ", timestamp=" + theTimestamp + ", author=" + theAuthor + ']';
    }
}
