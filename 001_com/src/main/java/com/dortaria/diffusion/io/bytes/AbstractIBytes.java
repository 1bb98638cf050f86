package com.dortaria.diffusion.io.bytes;

/**
 * An {@link IBytes} that provides implementations of {@link IBytes#contains(IBytes, int)},
 * {@link #equals(Object)}, {@link #hashCode()}, {@link #toString()} and
 * {@link Comparable#compareTo(Object)}.
 *
 *
 */
public abstract class AbstractIBytes implements IBytes, Comparable<IBytes> {

    @Override
    public byte[] toByteArrayInternal() {
        return toByteArray();
    }

    @Override
    public boolean contains(IBytes subValue, int start) {
        // Rejects a subsequence that would run past the end before any stream is opened.
        if (start + subValue.length() > length()) {
            return false;
        }

        // Use optimised algorithm if both parts are backed by arrays.
        if (subValue instanceof HasArray) {
            return contains((HasArray) subValue, start);
        }

        // Generic path: both sides are read byte by byte as unsigned values.
        final IBytesInputStream valueStream = asInputStreamAfter(start);
        final IBytesInputStream subValueStream = subValue.asInputStream();

        while (subValueStream.available() > 0) {
            if (valueStream.read() != subValueStream.read()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean sharesBytesWith(IBytes other) {
        return false;
    }

    /**
     * Check whether this {@link AbstractIBytes} contains a given
     * subsequence starting at a given offset.
     *
     * @param subValue the subsequence to check for
     * @param start the location of the subsequence
     * @return true if the subsequence occurs at the given location
     */
    private boolean contains(final HasArray subValue, int start) {
        final IBytesInputStream valueStream = asInputStreamAfter(start);

        final byte[] subarray = subValue.bytes();
        final int subarrayOffset = subValue.offset();
        final int subValueLength = subValue.length();

        for (int i = 0; i < subValueLength; i++) {
            // Masking makes the signed array byte comparable to read(); a short stream returns -1
            // and never matches.
            if (valueStream.read() != (subarray[i + subarrayOffset] & 0xFF)) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param offset the offset at which to skip
     * @return an {@link IBytesInputStream} that has been
     * {@link IBytesInputStream#skip(long)} by the given offset.
     */
    private IBytesInputStream asInputStreamAfter(int offset) {
        final IBytesInputStream valueStream = asInputStream();
        final long skipped = valueStream.skip(offset);
        // Only checked with assertions enabled; callers keep start within length.
        assert skipped == offset;
        return valueStream;
    }

    @Override
    public int hashCode() {
        // Seeding with the length separates a run of zero bytes from a shorter one.
        int result = length();

        final IBytesInputStream s = asInputStream();
        try {
            for (;;) {
                int b = s.read();
                if (b == -1) {
                    break;
                }
                result = 31 * result + b;
            }
        }
        finally {
            s.close();
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IBytes && equalBytes((IBytes) o);
    }

    @Override
    public boolean equalBytes(IBytes other) {
        // Lengths are compared first so the lexicographic comparison runs only for equal-sized
        // values.
        return other == this || length() == other.length() && compareTo(other) == 0;
    }

    /**
     * The byte-lexicographic comparison of this {@link IBytes} with another.
     *
     * @param o the other {@link IBytes}
     * @return a negative {@link Integer} if this instance sorts earlier,
     * a positive {@link Integer} if this instance sorts later or 0 if
     * they are the same
     */
    @Override
    public int compareTo(IBytes o) {
        if (this instanceof HasArray && o instanceof HasArray) {
            return compareTo((HasArray) this, (HasArray) o);
        }

        final IBytesInputStream s1 = asInputStream(), s2 = o.asInputStream();
        try {
            for (;;) {
                int b1 = s1.read();
                int b2 = s2.read();

                if (b1 == -1) {
                    // A shorter sequence that is a prefix of the other sorts first.
                    return b2 == -1 ? 0 : -1;
                }
                if (b2 == -1) {
                    return 1;
                }

                // Values are unsigned, so 0x80 sorts after 0x7F here.
                final int cmp = b1 - b2;
                if (cmp != 0) {
                    return cmp;
                }
            }
        }
        finally {
            s1.close();
            s2.close();
        }
    }

    /**
     * Compare this {@link IBytes} with another based on their backing byte
     * arrays.
     *
     * @param a the first {@link IBytes}
     * @param b the second {@link IBytes}
     * @return a negative {@link Integer} if this instance sorts earlier,
     * a positive {@link Integer} if this instance sorts later or 0 if
     * they are the same
     */
    private static int compareTo(HasArray a, HasArray b) {
        final byte[] aBytes = a.bytes(), bBytes = b.bytes();
        final int aOffset = a.offset(), bOffset = b.offset();
        final int aLength = a.length(), bLength = b.length();

        final int n = aOffset + Math.min(aLength, bLength);
        int i = aOffset, j = bOffset;

        while (i < n) {
            // Bytes are masked to unsigned, so 0x80 sorts after 0x7F here, as in the stream path.
            int cmp = (aBytes[i++] & 0xFF) - (bBytes[j++] & 0xFF);
            if (cmp != 0) {
                return cmp;
            }
        }

        // With an equal common prefix the shorter sorts first.
        return aLength - bLength;
    }

    @Override
    public String toString() {
        return "[" + length() + " bytes]";
    }

}
