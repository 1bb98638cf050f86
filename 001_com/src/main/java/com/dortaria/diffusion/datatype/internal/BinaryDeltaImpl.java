/*
 * Holds a binary delta as a byte range and reads it as a sequence of instructions applied to an
 * old value. Each instruction's first byte carries its kind in the top three bits (0 for a match,
 * 2 for an insert) and starts an integer in the low five bits. A match carries a start and a
 * length into the old value; an insert carries a length followed by that many literal bytes. A
 * delta of exactly one byte 0xf6 means no change. ParserImpl walks the instructions either to
 * report them through next or to build the new value through apply.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.PartialArrayIBytes;
import com.dortaria.diffusion.utils.string.StringUtils;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Implementations of the {@link BinaryDelta} interface.
 */
@Immutable
final class BinaryDeltaImpl extends PartialArrayIBytes implements InternalBinaryDelta {

    /**
     * Constructor.
     */
    BinaryDeltaImpl(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public boolean hasChanges() {
        // Any other content counts as having changes, including an empty range, which then parses
        // to no instructions at all.
        return ((length() != 1) || (toByteArrayInternal()[0] != (byte) 0xf6));
    }

    @Override
    public String toString() {
        // Use a limit on bytes gathered for debug view.
        final int maxInsertBytesLength = 20;
        // Limit the overall deltas to this length including ellipsis.
        final int lengthBudget = 225;

        StringBuilder sb = new StringBuilder(40 + length());

        sb.append("Binary Delta <");
        sb.append(Integer.toString(length()));
        sb.append(" bytes> ");

        if (hasChanges()) {
            BinaryDeltaParser parser = createParser();

            try {
                do {
                    if (!parser.next(
                            (start, length) -> {
                                sb.append('[').append(start).append(',').append(length).append(']');
                            },
                            (bytes, offset, length) -> {
                                sb.append('|');
                                // An insert shorter than 20 bytes is shown in full; one of 20
                                // bytes or more shows its first 20 bytes in hex followed by
                                // "...|".
                                if (length < maxInsertBytesLength) {
                                    StringUtils.appendHex(sb, bytes, offset, length);
                                    sb.append('|');
                                }
                                else {
                                    StringUtils.appendHex(sb, bytes, offset, maxInsertBytesLength);
                                    sb.append("...|");
                                }
                            })) {
                        break;
                    }

                    // The check runs after each whole instruction, so the text can overshoot the
                    // budget by one instruction before "..." is added.
                    if (sb.length() > lengthBudget) {
                        sb.append("...");
                        break;
                    }
                }
                while (true);
            }
            catch (InvalidDataException e) {
                // A parse error anywhere discards the partial text and reports only the length.
                return "Invalid Binary Delta <" + length() + " bytes>";
            }
        }
        else {
            sb.append("NO CHANGE");
        }

        return sb.toString();
    }

    @Override
    public IBytes apply(ArrayIBytes oldValue) {
        if (!hasChanges()) {
            // No copy is made: the very same old value object is returned.
            return oldValue;
        }

        // A new parser per call keeps cursor and validation state out of this immutable object, so
        // one delta can be applied many times.
        return new ParserImpl().apply(oldValue);
    }

    @Override
    public BinaryDeltaImpl toIBytes() {
        return this;
    }

    @Override
    public BinaryDeltaParser createParser() {
        if (!hasChanges()) {
            // The no-change byte 0xf6 would decode as kind 7, which the parser rejects, so the
            // shared no-change parser is used instead.
            return BinaryDeltaParser.NO_CHANGE_PARSER;
        }

        return new ParserImpl();
    }

    @NotThreadSafe
    private final class ParserImpl implements BinaryDeltaParser {

        /**
         * end and p are absolute indexes into the backing array, not positions relative to the
         * range.
         */
        private final int end = offset() + length();
        private int p = offset();

        /**
         * The starting value of -1 lets the first match begin at 0. The adjacency test applied to
         * that first match cannot fire for any start of 0 or more.
         */
        private int lastMatchEnd = -1;
        private int lastType = 0;

        ParserImpl() {
        }

        @Override
        public boolean next(
                MatchConsumer onMatch,
                InsertConsumer onInsert)
                throws InvalidDataException {
            if (p >= end) {
                return false;
            }

            byte ch = bytes()[p];
            // The arithmetic shift on a signed byte still yields the top three bits after masking:
            // 0x43 gives kind 2 and 0x05 gives kind 0.
            int type = (ch >> 5) & 00007;
            if (type == 0) {
                int matchStart = readMatchStart();
                int matchLength = readMatchEnd(matchStart);
                onMatch.accept(matchStart, matchLength);
            }
            else //noinspection IfCanBeSwitch
                if (type == 2) {
                    int bytesLength = readInsertLength();
                    // The consumer receives the backing array and the absolute position just after
                    // the length, so it reads the literal bytes in place.
                    onInsert.accept(bytes(), p, bytesLength);
                    p += bytesLength;
                }
                else {
                    throw new InvalidDataException("Unrecognized first byte: " + ch);
                }

            lastType = type;
            return true;
        }

        private int readMatchStart() {
            int matchStart = readUint();

            if (lastType == 0) {
                // A match starting exactly where the previous match ended is rejected, but the
                // same start is allowed after an insert. Match (0,5) then match (5,3) fails; match
                // (0,5), insert, match (5,3) passes.
                if (matchStart == lastMatchEnd) {
                    throw new InvalidDataException("Adjacent matches");
                }
            }

            // Matches may never move backwards, even across inserts: match (0,5), insert, match
            // (3,2) is rejected as corrupt.
            if (matchStart < lastMatchEnd) {
                throw new InvalidDataException("Corrupt match sequence");
            }

            return matchStart;
        }

        private int readMatchEnd(int matchStart) {
            int matchLength = readUint();
            if (matchLength == 0) {
                throw new InvalidDataException("Zero match length");
            }
            // This is one past the last copied byte of the old value; match (4,3) sets it to 7.
            lastMatchEnd = matchStart + matchLength;
            return matchLength;
        }

        private int readInsertLength() {
            int bytesLength = readUint();
            if (bytesLength == 0) {
                throw new InvalidDataException("Zero insert length");
            }
            // The length is checked against the range end, so literal bytes are never taken from
            // beyond the delta.
            if (p + bytesLength > end) {
                throw new InvalidDataException("Incomplete byte array");
            }
            return bytesLength;
        }

        private int readUint()
                throws InvalidDataException {
            byte[] bytes = bytes();
            try {
                byte ch = bytes[p];
                // Only the low five bits are read, so the kind bits of a match's second integer go
                // unchecked. Values under 24 are the integer itself; 24, 25 and 26 mean one, two
                // or four big-endian bytes follow. For example, 0x18 0xc8 reads 200 and advances p
                // by 2.
                int lowBits = ch & 31;
                int result;
                if (lowBits < 24) {
                    p++;
                    result = lowBits;
                }
                else if (lowBits == 24) {
                    result = bytes[p + 1] & 0xff;
                    p += 2;
                }
                else if (lowBits == 25) {
                    result = ((bytes[p + 1] & 0xff) << 8) +
                            (bytes[p + 2] & 0xff);
                    p += 3;
                }
                else if (lowBits == 26) {
                    result =
                            ((bytes[p + 1] & 0xff) << 24) +
                                    ((bytes[p + 2] & 0xff) << 16) +
                                    ((bytes[p + 3] & 0xff) << 8) +
                                    (bytes[p + 4] & 0xff);
                    p += 5;
                }
                else {
                    throw new InvalidDataException("Unrecognized first byte: " + ch);
                }

                return result;
            }
            catch (IndexOutOfBoundsException e) {
                throw new InvalidDataException("Incomplete uint");
            }
        }

        @Override
        public Object mark() {
            // Captures the cursor and both validation fields, so reset also restores the adjacency
            // and ordering checks to their state at the mark.
            return new Mark(p, lastMatchEnd, lastType);
        }

        @Override
        public void reset(Object m) {
            Mark mi = (Mark) m;
            p = mi.p;
            lastMatchEnd = mi.lastMatchEnd;
            lastType = mi.lastType;
        }

        IBytes apply(ArrayIBytes oldValue) throws InvalidDataException {
            // Uses the thread's shared stream from AbstractDataType, which is emptied when
            // fetched.
            IBytesOutputStream out = AbstractDataType.threadLocalIBytesOutputStream();

            while (p < end) {
                byte ch = bytes()[p];
                int type = (ch >> 5) & 00007;
                if (type == 0) {
                    // MATCH
                    int matchStart = readMatchStart();
                    // readMatchEnd returns the match length, which copyRange receives as its
                    // length argument.
                    int matchEnd = readMatchEnd(matchStart);
                    // Worked example: old value "HELLO" with match (0,2), insert "Y", match (4,1)
                    // yields "HEYO".
                    copyRange(oldValue, matchStart, matchEnd, out);
                }
                else //noinspection IfCanBeSwitch
                    if (type == 2) {
                        // INSERT
                        int bytesLength = readInsertLength();
                        out.write(bytes(), p, bytesLength);
                        p += bytesLength;
                    }
                    else {
                        throw new InvalidDataException("Unrecognized first byte: " + ch);
                    }
                lastType = type;
            }

            return out.toIBytes();
        }

        private void copyRange(ArrayIBytes value, int start, int length, IBytesOutputStream out) {
            try {
                // start is relative to the old value, so that value's own offset is added. An
                // IndexOutOfBoundsException from the write is rethrown as InvalidDataException.
                out.write(value.bytes(), value.offset() + start, length);
            }
            catch (IndexOutOfBoundsException e) {
                throw new InvalidDataException(e);
            }
        }
    }

    @Immutable
    private final static class Mark {

        /**
         * An immutable snapshot of ParserImpl's mutable state, so the same mark can be passed to
         * reset more than once.
         */
        private final int p;
        private final int lastMatchEnd;
        private final int lastType;

        Mark(int p, int lastMatchEnd, int lastType) {
            this.p = p;
            this.lastMatchEnd = lastMatchEnd;
            this.lastType = lastType;
        }
    }
}
