/*
 * Identifies a session by two 64-bit numbers, the server instance and a value local to that
 * server, and converts it to and from text made of two 16-digit hexadecimal fields joined by '-'.
 * toString writes that text, and parseString or parseASCII read it back, parsing each field in two
 * halves so that values above Long.MAX_VALUE survive the round trip. equals, hashCode and
 * compareTo use both numbers, while sameServer looks only at the upper 32 bits of the server
 * instance.
 */
package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.utils.CharsetUtils;

import net.jcip.annotations.Immutable;

/**
 * Session identifier.
 * <p>
 * It is made up from two parts, the first is the server instance identifier
 * (0 to 2^64-1) and the local session identifier within the server (0 to
 * 2^64-1).
 */
@Immutable
public final class SessionIdImpl
        implements InternalSessionId, Comparable<SessionIdImpl> {

    private final long serverInstance;
    private final long value;

    /**
     * Constructor.
     *
     * @param serverInstance server instance identifier of session.
     * @param value local identifier of session within server instance.
     */
    public SessionIdImpl(long serverInstance, long value) {
        this.serverInstance = serverInstance;
        this.value = value;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(this.serverInstance) + Long.hashCode(
            this.value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SessionIdImpl sessionId = (SessionIdImpl) o;
        return this.value == sessionId.value &&
            this.serverInstance == sessionId.serverInstance;
    }

    @Override
    public String toString() {
        // The template holds 16 zeros, a '-' at index 16, then 16 more zeros; setHex overwrites
        // only the significant digits, so leading zeros stay in place.
        final char[] chars = {'0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '-',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0',
            '0'};

        setHex(chars, 0, this.serverInstance);
        setHex(chars, 17, this.value);
        return new String(chars);
    }

    /**
     * Right-aligns the hex digits of l in the 16-char field beginning at start. Example: l = 255
     * gives "ff" and offset = 0 + 16 - 2 = 14, so chars 14 and 15 become 'f' and the field reads
     * 00000000000000ff. Long.toHexString treats l as unsigned, so a negative value fills all 16
     * digits.
     */
    private static void setHex(char[] chars, int start, long l) {
        final String s = Long.toHexString(l);
        final int offset = start + 16 - s.length();
        for (int i = s.length() - 1; i >= 0; i--) {
            chars[offset + i] = s.charAt(i);
        }
    }

    @Override
    public long getServerInstance() {
        return this.serverInstance;
    }

    @Override
    public long getValue() {
        return this.value;
    }

    /**
     * Parse string to new session id instance.
     *
     * @param str valid session id string.
     * @return new session id instance.
     */
    public static InternalSessionId parseString(String str) {
        if (str == null) {
            throw new IllegalArgumentException("Session Id is null");
        }
        // A missing '-' gives -1, so substring throws StringIndexOutOfBoundsException, which the
        // catch below turns into IllegalArgumentException; the same happens when a field is
        // shorter than 8 characters.
        final int separator = str.indexOf('-');
        try {
            final long server = parseUnsignedLong(str.substring(0, separator));
            final long value = parseUnsignedLong(str.substring(separator + 1));
            return new SessionIdImpl(server, value);
        } catch (final IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unknown format: " + str);
        }
    }

    /**
     * Parse bytes to new session id instance.
     *
     * @param bytes valid string encoded session id in ASCII format.
     * @return new session id instance.
     */
    public static InternalSessionId parseASCII(byte[] bytes) {
        return parseString(CharsetUtils.asciiToString(bytes));
    }

    /**
     * Reads the first 8 hex digits as the high 32 bits and the rest as the low bits, so a 16-digit
     * value above Long.MAX_VALUE parses without overflow. Example: "00000001000000ff" gives high 1
     * and low 255, so the result is 4294967551. Non-hex digits throw NumberFormatException.
     */
    private static long parseUnsignedLong(String s) {
        final Long high = Long.parseLong(s.substring(0, 8), 16);
        final Long low = Long.parseLong(s.substring(8), 16);
        return (high << 32) + low;
    }

    public boolean sameServer(SessionId sessionId) {
        // Compares only the upper 32 bits of the server instance; the cast throws
        // ClassCastException for any other SessionId implementation.
        return this.serverInstance >>> 32 ==
            ((SessionIdImpl) sessionId).serverInstance >>> 32;
    }

    public boolean sameServerInstance(SessionId sessionId) {
        return this.serverInstance ==
            ((SessionIdImpl) sessionId).serverInstance;
    }

    @Override
    public int compareTo(SessionIdImpl o) {
        if (this == o) {
            return 0;
        }
        final SessionIdImpl i = o;
        if (this.serverInstance > i.serverInstance) {
            return 1;
        } else if (this.serverInstance < i.serverInstance) {
            return -1;
        } else if (this.value > i.value) {
            return 1;
        } else if (this.value < i.value) {
            return -1;
        } else {
            return 0;
        }
    }
}
