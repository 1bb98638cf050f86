package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.diff.BinaryDiff;
import com.dortaria.diffusion.datatype.diff.MyersBinaryDiff;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * The default implementation of a {@link DeltaType} for binary types using an edit script to
 * perform diffs.
 *
 * @param <V> The value type
 * @param <C> The corresponding array subtype.
 */
@Immutable
public final class BinaryDeltaType<V, C extends ArrayIBytes>
    implements DeltaType<V, BinaryDelta> {

    private final String name;
    private final SupplierFromBytes<? extends C> implementationFactory;
    private final Function<V, C> vToC;
    private final Function<C, V> cToV;

    public BinaryDeltaType(
        SupplierFromBytes<? extends C> implementationFactory,
        Function<V, C> vToC,
        Function<C, V> cToV) {
        this("binary", implementationFactory, vToC, cToV);
    }

    BinaryDeltaType(
        String name,
        SupplierFromBytes<? extends C> implementationFactory,
        Function<V, C> vToC,
        Function<C, V> cToV) {
        this.name = name;
        this.implementationFactory = implementationFactory;
        this.vToC = vToC;
        this.cToV = cToV;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InternalBinaryDelta diff(V oldValue, V newValue) {
        C oldInternal = vToC.apply(oldValue);
        C newInternal = vToC.apply(newValue);
        return new DeltaBuilder(oldInternal, newInternal).build();
    }

    @Override
    public V apply(V oldValue, BinaryDelta delta) {
        // A delta with no changes leaves the value as it is, without converting it or casting the
        // delta.
        if (!delta.hasChanges()) {
            return oldValue;
        }
        // This cast assumes every BinaryDelta passed in was produced by this package. Any other
        // implementation throws ClassCastException.
        InternalBinaryDelta internalDelta = internalDelta(delta);
        C internalValue = vToC.apply(oldValue);

        // Create bytes and avoid wrapper
        byte[] bytes = internalDelta
            .apply(internalValue)
            .toByteArrayInternal();

        return cToV.apply(implementationFactory.get(bytes, 0, bytes.length));
    }

    @Override
    public BinaryDelta noChange() {
         return BinaryDeltas.NO_CHANGE;
    }

    @Override
    public boolean isValueCheaper(V value, BinaryDelta delta) {
        // When the two sizes are equal the full value is preferred.
        return vToC.apply(value).length() <= internalDelta(delta).length();
    }

    @Override
    public void writeDelta(BinaryDelta delta, OutputStream out) throws IOException {
        toBytes(delta).copyTo(out);
    }

    @Override
    public IBytes toBytes(BinaryDelta delta) {
        return internalDelta(delta).toIBytes();
    }

    @Override
    public BinaryDeltaImpl readDelta(byte[] in, int offset, int length) {
        return new BinaryDeltaImpl(in, offset, length);
    }

    @Override
    public BinaryDeltaImpl readDelta(byte[] in) {
        return readDelta(in, 0, in.length);
    }

    @Override
    public BinaryDeltaImpl readDelta(Bytes bytes) {
        return readDelta(IBytes.toByteArray(bytes));
    }

    /** Tests whether an object is a {@link BinaryDelta} representing a replacement delta. */
    public static boolean isReplacement(Object delta) {
        return delta instanceof ReplacementBinaryDelta;
    }

    /** Coerces {@code delta} to an {@link InternalBinaryDelta}. */
    private static InternalBinaryDelta internalDelta(BinaryDelta delta) {
        return (InternalBinaryDelta) delta;
    }

    /** Does the work of calculating a diff and outputting in a CBOR format. */
    private final class DeltaBuilder {

        private final C oldValue;
        private final C newValue;
        private final IBytesOutputStream out;

        private int spaceBudget;

        DeltaBuilder(C oldValue, C newValue) {
            // The builder writes into a per-thread stream, so a delta built here is read back at
            // once with readDelta before that stream is used again on the same thread.
            this.out = AbstractDataType.threadLocalIBytesOutputStream();
            this.oldValue = oldValue;
            this.newValue = newValue;

            // The serialised diff is abandoned in favour of a replacement once it
            // reaches the length of the new value.
            this.spaceBudget = newValue.length();
        }

        InternalBinaryDelta build() {
            switch (MyersBinaryDiff.threadLocal().diff(
                oldValue.bytes(),
                oldValue.offset(),
                oldValue.length(),
                newValue.bytes(),
                newValue.offset(),
                newValue.length(),
                new Script())) {
                case REPLACE:
                    // The edit script gave up because the diff would exceed the space budget.
                    return new ReplacementBinaryDelta(this.newValue);
                case NO_CHANGE:
                    // Possible if oldValue and newValue are equal.
                    return BinaryDeltas.NO_CHANGE;
                default:
                    // Neither REPLACE nor NO_CHANGE was returned, so the serialised edit script in
                    // out becomes the delta.
                    return readDelta(out.toIBytes());
            }
        }

        private boolean blowsBudget(int cost) {
            // The budget starts at the new value's length, so a diff that is as long as the new
            // value is rejected and a replacement is sent.
            spaceBudget -= cost;
            return spaceBudget <= 0;
        }

        private class Script implements BinaryDiff.EditScript {
            /** The pending insertion start and length. */
            private int insertStart = -1;
            private int insertLength;

            /** The pending match start and length. */
            private int matchStart = -1;
            private int matchLength;

            @Override
            public boolean match(int aStart, int length) {
                if (matchStart != -1) {
                    // Matches from the diff must be separated by at least one unmatched byte,
                    // since two touching matches would be written as a single one.
                    assert matchStart + matchLength < aStart : "adjacent matches";
                    // We're going to write out the pending match no matter what.
                    if (!flush()) {
                        return false;
                    }
                } else if (insertStart != -1 && conflatableMatch(aStart, length, insertLength)) {
                    insertLength += length;
                    return true;
                }

                matchStart = aStart;
                matchLength = length;
                return true;
            }

            @Override
            public boolean insert(int bStart, int length) {
                if (matchStart != -1) {
                    if (conflatableMatch(matchStart, matchLength, length)) {
                        matchStart = -1;
                        if (insertStart == -1) {
                            // Adjusting for the match end from the pending match means we can slice
                            // out the relevant insert bytes into an Insert.
                            insertStart = bStart - matchLength;
                            insertLength = matchLength + length;
                        } else {
                            insertLength += matchLength + length;
                        }

                        return true;
                    }

                    // If the pending match can't be conflated, flush it to the output.
                    if (!flush()) {
                        return false;
                    }
                }

                if (insertStart == -1) {
                    insertStart = bStart;
                    insertLength = length;
                } else {
                    insertLength += length;
                }

                return true;
            }

            @Override
            public boolean close() {
                return flush();
            }

            /** Writes any pending match or insert to the output buffer. */
            private boolean flush() {
                // A pending insert is written before a pending match, following the order in which
                // they came from the diff. If the budget runs out partway, the method returns
                // false and anything still pending is left unwritten.
                return (insertStart == -1 || writeInsert()) && (matchStart == -1 || writeMatch());
            }

            /** Writes a raw CBOR insert to the output buffer. */
            private boolean writeInsert() {
                // The cost is the raw bytes plus the CBOR length prefix. Once the remaining budget
                // reaches zero, the diff gives up and a full replacement is used instead.
                if (blowsBudget(insertLength + AbstractDataType.cborIntegerCost(insertLength))) {
                    return false;
                }
                BinaryDeltaSerialiser.writeInsert(
                    out,
                    newValue.bytes(),
                    newValue.offset() + insertStart,
                    insertLength);
                insertStart = -1;
                return true;
            }

            /** Writes a raw CBOR match to the output buffer. */
            private boolean writeMatch() {
                if (blowsBudget(AbstractDataType.cborIntegerCost(matchStart) +
                    AbstractDataType.cborIntegerCost(matchLength))) {
                    return false;
                }
                BinaryDeltaSerialiser.writeMatch(out, matchStart, matchLength);
                matchStart = -1;
                return true;
            }
        }
    }

    /**
     * Returns whether a match can be coalesced into a surrounding insert to save CBOR bytes.
     */
    private static boolean conflatableMatch(int matchStart, int matchLength, int insertLength) {
        // Compares the cost of writing the match with the extra cost of absorbing
        // the matched bytes into the insert.
        int matchCost = AbstractDataType.cborIntegerCost(matchStart) + 1;
        // Absorbing the match changes the insert's length prefix and copies matchLength bytes. For
        // example, with insertLength 20, matchLength 2 and matchStart 100: insertCost is 1-1+2=2
        // and matchCost is 2+1=3, so the match is absorbed.
        int insertCost =
            AbstractDataType.cborIntegerCost(matchLength + insertLength) -
            AbstractDataType.cborIntegerCost(insertLength) +
            matchLength;

        return insertCost <= matchCost;
    }

    @Immutable
    private static final class ReplacementBinaryDelta implements InternalBinaryDelta {
        private final ArrayIBytes value;

        ReplacementBinaryDelta(ArrayIBytes value) {
            this.value = value;
        }

        @Override
        public boolean hasChanges() {
            return true;
        }

        @Override
        public int length() {
            // The serialised form is a single CBOR insert: the value's bytes plus the integer cost
            // of its length.
            int length = value.length();
            return length + AbstractDataType.cborIntegerCost(length);
        }

        @Override
        public BinaryDeltaImpl toIBytes() {
            IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
            BinaryDeltaSerialiser.writeInsert(out, value.bytes(), value.offset(), value.length());
            // The bytes are copied out of the per-thread stream so the delta stays valid after
            // that stream is reused.
            byte[] serialised = out.toByteArray();

            return new BinaryDeltaImpl(serialised, 0, serialised.length);
        }

        @Override
        public IBytes apply(ArrayIBytes internalValue) {
            // A replacement ignores the old value and returns the whole new value.
            return value;
        }

        @Override
        public BinaryDeltaParser createParser() {
            return new BinaryDeltaParser() {
                private boolean inserted;

                @Override
                public boolean next(MatchConsumer onMatch, InsertConsumer onInsert) {
                    if (!inserted) {
                        inserted = true;
                        onInsert.accept(value.bytes(), value.offset(), value.length());
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public Boolean mark() {
                    // The mark records only whether the single insert has already been emitted, so
                    // reset can replay it.
                    return inserted;
                }

                @Override
                public void reset(Object mark) {
                    inserted = (Boolean) mark;
                }
            };
        }
    }
}
