/*
 * Walks a CBOR-encoded value step by step and reports, for each element it passes, a JSONPointer
 * and that element's byte range relative to the start of the value. Each spanTo call pulls tokens
 * from one CBORParser until it has gone past a caller-given offset, so calls with rising offsets
 * cut the value into consecutive pieces. A stack of accumulators mirrors the nesting: each one
 * collects element ranges for the root, an array or an object. Those ranges are flushed to the
 * ResultConsumer at the end of a call, or when a structure that began before the call closes. The
 * parser, the stack and the current accumulator carry over between calls on one instance.
 */
package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;
import com.fasterxml.jackson.dataformat.cbor.CBORReadContext;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import net.jcip.annotations.NotThreadSafe;

/**
 * Utility to cut a structured value into pieces.
 */
@NotThreadSafe
final class SpanParser {

    /**
     * One parser over the whole value; its position persists between spanTo calls, which lets each
     * call resume where the previous one stopped.
     */
    private final CBORParser parser;
    private final JSONImpl json;
    /**
     * Accumulator for the innermost open structure; it starts as the root and is swapped as arrays
     * and objects open and close.
     */
    private StructureAccumulator structure = new RootAccumulator();
    /**
     * Enclosing accumulators, outermost first; its size is the nesting depth that spanTo's return
     * value is measured against.
     */
    private final Deque<StructureAccumulator> parentStack = new ArrayDeque<>();
    private final int startOffset;

    /**
     * Constructor.
     * @param json the JSON bytes to split.
     */
    SpanParser(JSONImpl json) {
        parser = JacksonContext.createCBORParser(
            json.bytes(),
            json.offset(),
            json.length());
        this.json = json;
        // The parser's starting offset, which nextByte subtracts so that 0 is the value's first
        // byte rather than a position in the backing array.
        startOffset = (int) parser.currentLocation().getByteOffset();
    }

    /**
     * Consumes all the tokens up to and including {@code offset}.
     * @param result the result consumer.
     * @param offset the offset.
     * @return the change in nesting depth.
     * @throws IOException if the JSON is malformed.
     */
    public int spanTo(final int offset, ResultConsumer result)
        throws IOException {
        return spanTo(offset, result, false);
    }

    /**
     * Consumes all the tokens up to and including {@code offset}, and at
     * least one value.
     * @param result the result consumer.
     * @param offset the offset.
     * @return the change in nesting depth.
     * @throws IOException if the JSON is malformed.
     */
    public int spanToNext(final int offset, ResultConsumer result)
        throws IOException {
        return spanTo(offset, result, true);
    }

    /**
     * Shared loop for both public methods; atLeastOne stops the call from ending right after an
     * opening token, before any value or structure end has been read.
     */
    private int spanTo(final int offset, ResultConsumer result, boolean atLeastOne)
        throws IOException {

        int start = nextByte();
        // The parser is already at or past offset, so nothing is read or reported and the depth
        // change is 0, even for spanToNext.
        if (start >= offset) {
            return 0;
        }

        // Depth on entry; for example, opening one array and not closing it returns 1.
        final int lastHeight = parentStack.size();
        boolean consumeFirstValue = atLeastOne;
        int next = start;

        for (;;) {
            final JsonToken t = parser.nextToken();
            // Reads the whole token so the location nextByte reports lies just past its payload.
            parser.finishToken();
            final int tokenStart = next;
            next = nextByte();
            // End of input with structures still open means the value is truncated.
            if (t == null) {
                if (!parentStack.isEmpty()) {
                    throw new IOException("Invalid structure");
                }
                break;
            }
            else if (t.isScalarValue()) {
                // A scalar is a complete element whose range runs from the accumulator's pending
                // start to next.
                structure.add(next);
                consumeFirstValue = false;
            }
            else if (t == JsonToken.START_ARRAY) {
                parentStack.addLast(structure);
                // The child's pointer comes from the parent's next index or current field name,
                // and its start is the offset of the opening token.
                structure = structure.newArray(tokenStart, next);
            }
            else if (t == JsonToken.START_OBJECT) {
                parentStack.addLast(structure);
                structure = structure.newObject(tokenStart, next);
            }
            else if (t.isStructEnd()) {
                final StructureAccumulator parent = parentStack.removeLast();
                // The structure opened before this call's first byte and had elements, so earlier
                // calls already reported part of it: its remaining elements and its end are
                // reported, and the parent counts it without a range. Otherwise the whole
                // structure becomes one element of the parent.
                if (structure.notEmptyAndSplitBy(start)) {
                    structure.takeAll(result);
                    structure.splitStructureEnd(result);
                    parent.skip();
                    parent.setNextStart(next);
                }
                else {
                    parent.add(next);
                }
                structure = parent;
                consumeFirstValue = false;
            }
            else {
                // A field name is not an element. The value's range starts after the name, and the
                // loop may not stop until that value is read, so a key is never cut from its
                // value.
                assert t == JsonToken.FIELD_NAME;
                structure.setNextStart(next);
                consumeFirstValue = true;
            }
            // Stop once past offset, unless a value is still due or the next token closes the
            // current structure; closing tokens are taken eagerly so they join the piece holding
            // the last element.
            if (!consumeFirstValue
                && next >= offset
                && !nextTokenIsStructEnd(next)) {
                break;
            }
        }

        // Flush pending elements at every level, outermost first; takeAll clears each pending
        // count, so the next call reports none of them again.
        for (final StructureAccumulator p : parentStack) {
            p.takeAll(result);
        }
        structure.takeAll(result);
        return parentStack.size() - lastHeight;
    }

    /**
     * Looks ahead without advancing the parser.
     */
    private boolean nextTokenIsStructEnd(int next) {
        final CBORReadContext context = parser.getParsingContext();
        if (parser.currentToken().isStructStart()) {
            // Context is set correctly only after the start token has been
            // returned by the parser.
            return context.getExpectedLength() == 0;
        }
        // An indefinite-length structure ends with the break byte 0xff, read straight from the
        // buffer at next; a definite-length one ends when its entry count reaches the declared
        // length. The || binds last, so the count test runs even when break markers are accepted.
        return context.acceptsBreakMarker()
            && next < json.length()
            && json.bytes()[json.offset() + next] == (byte) 0xff
            || context.getEntryCount() == context.getExpectedLength();
    }

    /**
     * @return the byte offset to the next byte to be processed.
     */
    public int nextByte() {
        // Offset relative to the value's first byte, as used by every range this class reports.
        return (int) parser.currentLocation().getByteOffset() - startOffset;
    }

    @Override
    public String toString() {
        // Capacity guess of 20 characters per nesting level.
        final StringBuilder result =
            new StringBuilder(20 * (parentStack.size() + 1));
        result.append(getClass().getSimpleName());
        result.append(" next=").append(nextByte());
        result.append(" [");
        for (StructureAccumulator x : parentStack) {
            result.append(x).append(',');
        }
        result.append(structure);
        result.append(']');
        return result.toString();
    }

    /**
     * Collector for one structure: add, setNextStart and skip are driven as tokens arrive, while
     * takeAll and splitStructureEnd report to the consumer.
     */
    private interface StructureAccumulator {

        void add(int next)
            throws IOException;

        void setNextStart(int offset);

        void skip();

        void takeAll(ResultConsumer result)
            throws IOException;

        boolean notEmptyAndSplitBy(int byteOffset);

        void splitStructureEnd(ResultConsumer result);

        StructureAccumulator newArray(int start, int next)
            throws IOException;

        StructureAccumulator newObject(int start, int next)
            throws IOException;

    }

    private abstract class AbstractAccumulator implements StructureAccumulator {

        private final JSONPointer base;
        /**
         * Offset of the opening token, or -1 for the root.
         */
        private final int startOffset;
        /**
         * Elements recorded but not yet reported.
         */
        private int accumulated = 0;
        /**
         * Elements seen so far, including reported and skipped ones; it is also the index the next
         * element will get.
         */
        private int total = 0;
        // Bit-packed start(low) & end(high) offsets of accumulated elements
        private long[] tokenRange;
        /**
         * Where the next element's range begins: the end of the previous element, of a field name
         * or of the opening token.
         */
        private int nextOffset;
        /**
         * True for indefinite-length structures, whose end includes one extra break byte.
         */
        private final boolean expectBreak;

        protected AbstractAccumulator(
            final JSONPointer base,
            int start,
            int next,
            boolean expectBreak) {
            this.base = base;
            this.startOffset = start;
            this.nextOffset = next;
            this.expectBreak = expectBreak;
        }

        @Override
        public final ArrayAccumulator newArray(int start, int next)
            throws IOException {
            // The child gets index total, the position it will hold here once it closes.
            return new ArrayAccumulator(currentPointer(base, total), start, next);
        }

        @Override
        public final ObjectAccumulator newObject(int start, int next)
            throws IOException {
            return new ObjectAccumulator(currentPointer(base, total), start, next);
        }

        @Override
        public final boolean notEmptyAndSplitBy(int byteOffset) {
            // An empty structure returns false, so spanTo adds it to its parent whole.
            return startOffset < byteOffset && total != 0;
        }

        @Override
        public void add(int next)
            throws IOException {
            // Allocated lazily with 16 slots and doubled when full, so the 17th pending element
            // grows it to 32.
            if (tokenRange == null) {
                tokenRange = new long[16];
            }
            else if (accumulated == tokenRange.length) {
                tokenRange = Arrays.copyOfRange(tokenRange, 0, accumulated * 2);
            }
            tokenRange[accumulated] =
                rangeToLong(
                    nextOffset,
                    next);
            nextOffset = next;
            accumulated++;
            total++;
        }

        @Override
        public final void setNextStart(int offset) {
            nextOffset = offset;
        }

        @Override
        public final void skip() {
            // Counts a split child so that later siblings keep correct indices, without storing a
            // range for it.
            total++;
            accumulated = 0;
        }

        @Override
        public final void takeAll(ResultConsumer result)
            throws IOException {
            final int next = total;
            // Pending elements are the last ones counted, so with total 5 and 2 pending they are
            // reported as indices 3 and 4.
            final int begin = next - accumulated;
            for (int i = 0; i < accumulated; i++) {
                final long range = tokenRange[i];
                final int rangeStart = (int) range;
                final int rangeEnd = (int) (range >> 32);
                take(result, base, begin, begin + i, rangeStart, rangeEnd - rangeStart);
            }
            accumulated = 0;
        }

        protected abstract JSONPointer currentPointer(final JSONPointer base, int total)
            throws IOException;

        protected abstract void take(
            final ResultConsumer result,
            final JSONPointer base,
            int firstAccumulatedIndex,
            int index,
            int start,
            int length)
            throws IOException;

        protected final int accumulated() {
            return accumulated;
        }

        protected final int total() {
            return total;
        }

        @Override
        public final void splitStructureEnd(ResultConsumer result) {
            // Runs from the opening token to the end of the last element, plus the break byte if
            // expected; for example, start 10, last end 25 and indefinite length give 16.
            final int length = nextOffset - startOffset + (expectBreak ? 1 : 0);
            result.splitStructureEnd(base, total, startOffset, length);
        }

        @Override
        public final String toString() {
            return base.toString();
        }
    }

    /**
     * Start goes in the low 32 bits and end in the high 32 bits, which takeAll undoes with an int
     * cast and a 32-bit shift.
     */
    private static long rangeToLong(int start, int end) {
        return start + ((long) end << 32);
    }

    private final class RootAccumulator extends AbstractAccumulator {

        RootAccumulator() {
            // The -1 start and the 0 pending start make the top-level value's range begin at its
            // first byte.
            super(
                JSONPointer.ROOT,
                -1,
                0,
                false);
        }

        @Override
        protected void take(
            final ResultConsumer result,
            final JSONPointer base,
            final int firstAccumulatedIndex,
            int index,
            final int start,
            final int length)
            throws IOException {
            // More than one counted element at the root means the input holds several top-level
            // values.
            if (total() > 1) {
                throw new IOException("Invalid JSON: multiple values found");
            }
            result.accept(base, start, length);
        }

        @Override
        public JSONPointer currentPointer(
            final JSONPointer base,
            final int total) {
            return base;
        }

    }

    private final class ArrayAccumulator extends AbstractAccumulator {

        ArrayAccumulator(final JSONPointer pointer, int start, int next) {
            // Built right after START_ARRAY, so the parser's context is already this array's; no
            // declared length means it ends with a break byte.
            super(pointer, start, next, !parser.getParsingContext().hasExpectedLength());
        }

        @Override
        protected void take(
            final ResultConsumer result,
            final JSONPointer base,
            final int firstAccumulatedIndex,
            int index,
            int start,
            int length) {
            result.accept(
                base.withIndex(index),
                start,
                length);
        }

        @Override
        public JSONPointer currentPointer(
            final JSONPointer base,
            final int total) {
            return base.withIndex(total);
        }

    }

    private final class ObjectAccumulator extends AbstractAccumulator {

        /**
         * Field names that pair with the pending ranges, slot for slot.
         */
        private String[] keys;

        ObjectAccumulator(final JSONPointer pointer, int start, int next) {
            super(pointer, start, next, !parser.getParsingContext().hasExpectedLength());
        }

        @Override
        public void add(int tokenEnd)
            throws IOException {
            final int c = accumulated();
            if (keys == null) {
                assert c == 0;
                keys = new String[16];
            }
            else if (c == keys.length) {
                keys = Arrays.copyOfRange(keys, 0, c * 2);
            }
            // Stores the name the parser reports for the value just completed, alongside its
            // range.
            keys[c] = parser.currentName();
            super.add(tokenEnd);
        }

        @Override
        protected void take(
            final ResultConsumer result,
            final JSONPointer base,
            final int firstAccumulatedIndex,
            int index,
            final int start,
            final int length) {
            // The key is found by position among the pending entries, because takeAll numbers them
            // from firstAccumulatedIndex.
            result.accept(
                base.withKey(keys[index - firstAccumulatedIndex]),
                start,
                length);
        }

        @Override
        public JSONPointer currentPointer(final JSONPointer base, int total)
            throws IOException {
            // Uses the field name the parser currently holds, which names the structure being
            // opened.
            return base.withKey(
                parser.currentName());
        }
    }

    /**
     * Consumer receiving the result of {@link SpanParser#spanTo(int, ResultConsumer)}.
     */
    public interface ResultConsumer {
        /**
         * Called when a fragment within JSON has been cut.
         * @param location points to the fragment within the JSON.
         * @param tokenOffset the offset at which the fragment starts.
         * @param length the fragment length.
         */
        void accept(JSONPointer location, int tokenOffset, int length);

        /**
         * Called when the end of an array or object has been cut.
         * @param location points to the array or object split.
         * @param tokenOffset the number of elements in the array or object.
         * @param structEndOffset the offset at which the array or object starts.
         * @param length the fragment length.
         */
        void splitStructureEnd(
            JSONPointer location,
            int tokenOffset,
            int structEndOffset,
            int length);

    }

}
