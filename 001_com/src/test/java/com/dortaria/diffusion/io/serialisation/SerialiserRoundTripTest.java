/*
 * Round-trips values through serialisers taken from a SerialisationContext and checks both the
 * decoded value and that the reader consumes exactly the bytes the writer produced. The write
 * helper captures one serialiser's output in memory, and roundTrip feeds those bytes straight
 * back, so every case shares one write-then-read path. Alongside the round trips, the tests pin
 * one exact string encoding, how null is handled, that serialiser instances are shared, and that
 * malformed input raises IOException.
 */
package com.dortaria.diffusion.io.serialisation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchListSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Round trips through serialisers handed out by a {@link SerialisationContext}.
 */
class SerialiserRoundTripTest {

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * context and its own set of serialisers.
     */
    private final SerialisationContext context = new SerialisationContext();

    private static <T> byte[] write(Serialiser<T> serialiser, T value) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, value);
        return out.toByteArray();
    }

    private static <T> T roundTrip(Serialiser<T> serialiser, T value) throws IOException {
        final ByteArrayInputStream in = new ByteArrayInputStream(write(serialiser, value));
        final T result = serialiser.read(in);
        // A reader that stops early, or a writer that emits extra bytes, leaves bytes in the
        // stream and fails here even when the decoded value compares equal.
        assertEquals(0, in.available(), "bytes left unread");
        return result;
    }

    @Test
    void commonSerialisersRoundTrip() throws IOException {
        final StringSerialiser strings = context.getInstance(StringSerialiser.class);
        // The empty string, plain ASCII and a string with non-ASCII characters, including a
        // surrogate pair, cover an empty length prefix and multi-byte UTF-8.
        for (String s : Arrays.asList("", "abc", "\u00e9t\u00e9 \u20ac \uD83D\uDE00")) {
            assertEquals(s, roundTrip(strings, s));
        }
        // Length prefix, then UTF-8
        assertArrayEquals(new byte[] { 2, (byte) 0xC3, (byte) 0xA9 }, write(strings, "\u00e9"));

        final BooleanSerialiser booleans = context.getInstance(BooleanSerialiser.class);
        assertEquals(true, roundTrip(booleans, true));
        assertEquals(false, roundTrip(booleans, false));

        final IntegerSerialiser integers = context.getInstance(IntegerSerialiser.class);
        // Covers zero, the step from 127 to 128, a value that cannot fit in one byte, both integer
        // extremes and -1.
        for (int i : new int[] { 0, 1, 127, 128, 300, Integer.MAX_VALUE, -1, Integer.MIN_VALUE }) {
            assertEquals(i, roundTrip(integers, i));
        }

        final NullSerialiser nulls = context.getInstance(NullSerialiser.class);
        // Null is written as no bytes at all and read back from an empty stream.
        assertEquals(0, write(nulls, null).length);
        assertEquals(null, nulls.read(new ByteArrayInputStream(new byte[0])));

        // One shared instance per class
        assertSame(strings, context.getInstance(StringSerialiser.class));
    }

    @Test
    void commandSerialisersRoundTrip() throws IOException {
        final SessionTreeBranchList branches =
            new SessionTreeBranchList(Arrays.asList("a/b", "", "c"));
        assertEquals(
            branches,
            roundTrip(context.getInstance(SessionTreeBranchListSerialiser.class), branches));

        // Created with its ErrorReportSerialiser dependency
        final ErrorReportList errors = new ErrorReportList(Arrays.asList(
            new ErrorReport("bad", 1, 2), new ErrorReport("worse", 3, 4)));
        assertEquals(errors, roundTrip(context.getInstance(ErrorReportListSerialiser.class), errors));
        // SUCCESS must come back equal to itself; the same instance is not required.
        assertEquals(
            ErrorReportList.SUCCESS,
            roundTrip(context.getInstance(ErrorReportListSerialiser.class), ErrorReportList.SUCCESS));
    }

    @Test
    void malformedInputIsAnIOException() {
        final BooleanSerialiser booleans = context.getInstance(BooleanSerialiser.class);
        // A byte of 2 is not accepted as a boolean, so the read must fail rather than pick either
        // value.
        assertThrows(IOException.class, () -> booleans.read(new ByteArrayInputStream(new byte[] { 2 })));

        // A length of 5 with only 1 byte following
        final StringSerialiser strings = context.getInstance(StringSerialiser.class);
        assertThrows(IOException.class, () -> strings.read(new ByteArrayInputStream(new byte[] { 5, 'a' })));

        // A negative count
        assertThrows(
            IOException.class,
            () -> context.getInstance(SessionTreeBranchListSerialiser.class)
                .read(new ByteArrayInputStream(new byte[] { -1, -1, -1, -1, 0x0F })));
    }
}
