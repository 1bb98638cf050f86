/*
 * Array-backed IBytes in which subclasses supply offset() and length() to mark a window inside one
 * shared array. Copying, hashing, comparison and streaming all read only that window. When the
 * other value is also HasArray, comparisons go straight to the two arrays; otherwise they fall
 * back to the stream-based versions in AbstractIBytes. asInputStream returns a cursor over the
 * same array whose position is added to the window offset, and mark and reset just save and
 * restore that position.
 */
package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.utils.string.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * A set of default method implementations for {@link IBytes}
 * instances that are backed by a single byte array.
 *
 *
 */
abstract class AbstractArrayIBytes extends AbstractIBytes implements ArrayIBytes {

    /**
     * The array is stored as given, not copied, so every view built on it sees the same bytes;
     * sharesBytesWith relies on this identity.
     */
    private final byte[] bytes;

    /**
     * Constructor.
     *
     * @param bytes the {@link #bytes() byte array}
     */
    AbstractArrayIBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final byte[] bytes() {
        return bytes;
    }

    @Override
    public final void copyTo(ByteBuffer buffer) {
        buffer.put(bytes, offset(), length());
    }

    @Override
    public final void copyTo(OutputStream stream) throws IOException {
        stream.write(bytes, offset(), length());
    }

    @Override
    public final byte[] toByteArray() {
        final int offset = offset();
        // The end index is exclusive: offset 4 and length 3 copy indices 4, 5 and 6.
        return Arrays.copyOfRange(bytes, offset, offset + length());
    }

    @Override
    public final void appendHex(StringBuilder sb, int limit) {
        final int offset = offset();
        // The limit counts bytes, not hex characters: with length 10 and limit 4, four bytes are
        // appended.
        StringUtils.appendHex(sb, bytes, offset, Math.min(length(), limit));
    }

    @Override
    public final int hashCode() {
        int result = 0;
        final int offset = offset();
        final int length = length();
        for (int i = 0; i < length; i++) {
            // Bytes are added as signed values, so 0xFF adds -1. For bytes {1, 2} the result goes
            // 0, then 1, then 31*1+2 = 33.
            result = 31 * result + bytes[offset + i];
        }
        return result;
    }

    @Override
    public final boolean equalBytes(IBytes o) {
        if (o == this) {
            return true;
        }

        // For a value that is not array-backed, the superclass checks the lengths and then
        // compares byte by byte through streams.
        if (!(o instanceof HasArray)) {
            return super.equalBytes(o);
        }

        final HasArray other = (HasArray) o;
        return equalBytes(other.bytes(), other.offset(), other.length());
    }

    @Override
    public final boolean equalBytes(byte[] otherBytes, int otherOffset, int otherLength) {
        if (length() != otherLength) {
            return false;
        }

        final int offset = offset();

        // The lengths already match, so the same array at the same offset means the same window,
        // and the byte loop is skipped.
        if (bytes == otherBytes && offset == otherOffset) {
            return true;
        }

        for (int i = 0; i < otherLength; i++) {
            if (bytes[offset + i] != otherBytes[otherOffset + i]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean contains(IBytes subValue, int start) {
        final int offset = offset();

        if (subValue instanceof HasArray) {
            final HasArray hasArray = (HasArray) subValue;
            return ArrayUtilities.arrayStartsWith(
                bytes,
                offset + start,
                length() - start,
                hasArray.bytes(),
                hasArray.offset(),
                hasArray.length());
        }

        // This guard is needed because the loop indexes the array directly. For example, length 5,
        // start 3 and a sub-value of length 3 give 6 > 5, so the result is false.
        if (start + subValue.length() > length()) {
            return false;
        }

        final IBytesInputStream subValueStream = subValue.asInputStream();
        final int subValueLength = subValue.length();

        for (int i = 0; i < subValueLength; i++) {
            // The array byte is masked to 0..255 to match read(); without the mask, 0x80 would be
            // -128 and would never equal the 128 that read() returns.
            if (subValueStream.read() != (bytes[i + offset + start] & 0xFF)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final IBytesInputStream asInputStream() {
        // Each call returns a new cursor at position 0, so separate readers do not affect each
        // other.
        return new IBytesInputStreamImpl();
    }

    @Override
    public boolean sharesBytesWith(IBytes other) {
        if (!(other instanceof HasArray)) {
            return false;
        }
        // Only the identity of the arrays is compared, so two windows on one array that do not
        // overlap still return true.
        return bytes == ((HasArray) other).bytes();
    }

    /**
     * An {@link IBytesInputStream} that is backed by an array.
     *
     *
     */
    @NotThreadSafe
    private final class IBytesInputStreamImpl extends IBytesInputStream implements HasArray {

        /** The current position in the stream of bytes. */
        private int position;

        /** Stored value for reset. */
        private int mark;

        /**
         * Constructor.
         */
        IBytesInputStreamImpl() {
        }

        @Override
        public IBytes toBytes(int l) {
            final int remaining = Math.min(available(), l);

            if (remaining == 0) {
                return IBytes.EMPTY_BYTES;
            }

            // length() here is the total length, so this is true only when the position is 0 and l
            // covers every byte; the outer instance is then returned instead of a new view.
            if (remaining == length()) {
                //XXX - is this ok? will other inner code have a reference to the stream?
                return AbstractArrayIBytes.this;
            }

            // Otherwise a view on the same array is returned, starting at the cursor; toBytes does
            // not advance the position.
            return ArrayIBytes.toArrayIBytes(bytes(), offset(), remaining);
        }

        @Override
        public int read(ByteBuffer buffer, int l) {
            final int remaining = available();
            if (remaining == 0) {
                return 0;
            }
            final int n = Math.min(l, remaining);
            buffer.put(bytes(), offset(), n);
            position += n;
            return n;
        }

        @Override
        public int read() {
            if (available() == 0) {
                return -1;
            }
            else {
                final int offset = offset();
                ++position;
                // offset() includes the position, so it is read before the increment to get the
                // current byte.
                return bytes()[offset] & 0xff;
            }
        }

        @Override
        public int read(byte[] b, int o, int l) {
            ArrayUtilities.checkBounds(b, o, l);
            final int remaining = available();
            if (remaining == 0) {
                // End of stream gives -1 as InputStream requires, while l == 0 with bytes
                // remaining gives 0.
                return -1;
            }
            final int n = Math.min(l, remaining);
            if (n > 0) {
                System.arraycopy(bytes(), offset(), b, o, n);
                position += n;
            }
            return n;
        }

        @Override
        public long skip(long n) {
            final long n2 = Math.min(n, available());
            position += n2;
            return n2;
        }

        @Override
        public int available() {
            return length() - position;
        }

        @Override
        public void mark(int readAheadLimit) {
            // readAheadLimit is ignored because the whole array stays readable.
            mark = position;
        }

        @Override
        public void reset() {
            position = mark;
        }

        @Override
        public Integer recordMark() { return position; }

        /**
         * m must be the Integer returned by recordMark; the cast unboxes it.
         */
        @Override
        public void resetToMark(Object m) { position = (int) m; }

        @Override
        public byte[] bytes() { return AbstractArrayIBytes.this.bytes(); }

        /**
         * The offset moves with the position, but length() stays the full window length;
         * available() gives the unread count.
         */
        @Override
        public int offset() { return AbstractArrayIBytes.this.offset() + position; }

        @Override
        public int length() { return AbstractArrayIBytes.this.length(); }

        @Override
        public boolean nextBytesEqual(byte[] other) {
            // Only the unread bytes are compared, and the position is not changed.
            return ArrayUtilities.arrayStartsWith(bytes(), offset(), available(), other, 0, other.length);
        }

    }

}
