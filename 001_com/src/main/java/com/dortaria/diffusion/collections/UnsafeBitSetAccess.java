package com.dortaria.diffusion.collections;

import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.util.BitSet;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

/**
 * Provides direct access to the "words" array field of a {@link BitSet} (bit
 * field) for performance improvements.
 */
public final class UnsafeBitSetAccess {

    /**
     * Offsets of BitSet's private fields; if the runtime's BitSet lacks these fields, class
     * initialisation fails.
     */
    private static final long WORDS_FO;
    private static final long WORDS_IN_USE_FO;

    static {
        try {
            WORDS_FO =
                UnsafeAccess.UNSAFE.objectFieldOffset(
                    BitSet.class.getDeclaredField("words"));
            WORDS_IN_USE_FO =
                UnsafeAccess.UNSAFE.objectFieldOffset(
                    BitSet.class.getDeclaredField("wordsInUse"));
        }
        catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UnsafeBitSetAccess() {
        // uninstantiable
    }

    private static long[] getWords(BitSet bs) {
        return (long[]) UnsafeAccess.UNSAFE.getObject(bs, WORDS_FO);
    }

    private static int getWordsInUse(BitSet bs) {
        return UnsafeAccess.UNSAFE.getInt(bs, WORDS_IN_USE_FO);
    }

    /**
     * Like {@link BitSet#stream()}, except that this implementation
     * is more optimised (for ranges of set bits).
     *
     * @param bs the bit set
     * @param action the action to perform on each set bit
     */
    public static void forEach(BitSet bs, IntConsumer action) {
        final int wordsInUse = getWordsInUse(bs);
        if (isDense(bs.cardinality(), wordsInUse)) {
            denseForEach(bs, action);
        }
        else {
            internalSparseForEach(wordsInUse, bs, action);
        }
    }

    private static boolean isDense(int cardinality, int wordsInUse) {
        // Dense when set bits exceed about 64 per used word less a sixteenth; for example 16 words
        // in use need more than 15 times 64 set bits.
        return (cardinality >> 6) > (wordsInUse - (wordsInUse >> 4));
    }

    /**
     * this implementation is optimised for dense BitSets.
     */
    public static void denseForEach(BitSet bs, IntConsumer action) {
        int endOfRun;
        // Each run of consecutive set bits is found with one nextClearBit call, not one nextSetBit
        // per bit.
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(endOfRun + 1)) {
            // operate on index i here
            if (i == Integer.MAX_VALUE) {
                action.accept(i);
                // Integer.MAX_VALUE is the last possible index, so searching past it is skipped.
                return; // or (i+1) would overflow
            }
            endOfRun = bs.nextClearBit(i + 1);
            for (int k = i; k < endOfRun; k++) {
                action.accept(k);
            }
            // A run reaching Integer.MAX_VALUE is the last one, so the loop ends before endOfRun +
            // 1 overflows.
            if (endOfRun == Integer.MAX_VALUE) {
                // or (i+1) would overflow
                return;
            }
        }
    }

    /**
     * Sparsely visit bit set.
     *
     * @param bs bit set.
     * @param action to perform on set bit.
     */
    public static void sparseForEach(BitSet bs, IntConsumer action) {
        internalSparseForEach(getWordsInUse(bs), bs, action);
    }

    private static void internalSparseForEach(final int wordsInUse,
            BitSet bs,
            IntConsumer action) {
        long[] words = getWords(bs);
        // Only words below wordsInUse are read, so spare capacity in the array is ignored.
        for (int i = 0; i < wordsInUse; i++) {
            final long w = words[i];
            int offset = i << 6;
            // An all-ones word is visited as a plain 64-index loop without bit scanning.
            if (w == 0xFFFFFFFFFFFFFFFFL) {
                forLong(offset, action);
            }
            else {
                wordForEach(offset, w, action);
            }
        }
    }

    private static void forLong(int start, IntConsumer action) {
        for (int i = start; i < start + 64; i++) {
            action.accept(i);
        }
    }

    private static void wordForEach(int offset, long word, IntConsumer action) {
        // w & (w - 1) clears the lowest set bit, so each pass visits one set bit in ascending
        // order.
        for (long w = word; w != 0; w &= (w - 1)) {
            int lastBit = Long.numberOfTrailingZeros(w);
            action.accept(offset + lastBit);
        }
    }

    /**
     * Like {@link BitSet#stream()}.count(), except that this
     * implementation is more optimised (for ranges of set bits).
     *
     * @param bs the bit set
     * @param predicate the predicate to test each set bit for
     * @return the number of bits over which predicate yielded true
     */
    public static int count(BitSet bs, IntPredicate predicate) {
        final int wordsInUse = getWordsInUse(bs);
        if (isDense(bs.cardinality(), wordsInUse)) {
            return denseCount(bs, predicate);
        }

        return internalSparseCount(wordsInUse, bs, predicate);
    }

    /**
     * Each set bit is tested once, so the predicate's true results are counted per bit.
     */
    static int denseCount(BitSet bs, IntPredicate action) {
        int result = 0;
        int endOfRun;
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(endOfRun + 1)) {
            // operate on index i here
            if (i == Integer.MAX_VALUE) {
                result += action.test(i) ? 1 : 0;
                return result; // or (i+1) would overflow
            }
            endOfRun = bs.nextClearBit(i + 1);
            for (int k = i; k < endOfRun; k++) {
                result += action.test(k) ? 1 : 0;
            }
            // Stops before endOfRun + 1 overflows, as in denseForEach.
            if (endOfRun == Integer.MAX_VALUE) {
                // or (i+1) would overflow
                break;
            }
        }

        return result;
    }

    /**
     * Count bits set.
     *
     * @param bs the bit set.
     * @param predicate to select bits to count.
     * @return number of set bits selected.
     */
    static int sparseCount(BitSet bs, IntPredicate predicate) {
        return internalSparseCount(getWordsInUse(bs), bs, predicate);
    }

    private static int internalSparseCount(int wordsInUse,
            BitSet bs,
            IntPredicate predicate) {
        int result = 0;
        long[] words = getWords(bs);
        for (int i = 0; i < wordsInUse; i++) {
            final long w = words[i];
            int offset = i << 6;
            if (w == 0xFFFFFFFFFFFFFFFFL) {
                result += countLong(offset, predicate);
            }
            else {
                result += countWord(offset, w, predicate);
            }
        }

        return result;
    }

    private static int countLong(int start, IntPredicate predicate) {
        int result = 0;
        for (int i = start; i < start + 64; i++) {
            result += predicate.test(i) ? 1 : 0;
        }

        return result;
    }

    private static int countWord(int offset,
            long word,
            IntPredicate predicate) {
        int result = 0;
        // Same lowest-bit walk as wordForEach, adding one per passing bit.
        for (long w = word; w != 0; w &= (w - 1)) {
            int lastBit = Long.numberOfTrailingZeros(w);
            result += predicate.test(offset + lastBit) ? 1 : 0;
        }

        return result;
    }
}
