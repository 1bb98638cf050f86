/*
 * Checks that each update stream and time series serialiser writes a value that reads back equal
 * and consumes every written byte. The values method builds one triple of label, serialiser and
 * value per case, and the parameterised roundTrip runs the same write-then-read path on each.
 * Serialisers that carry an update stream id are built around the shared IDS serialiser.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Round trips of the update stream and time series serialisers.
 */
class UpdateStreamSerialiserRoundTripTest {

    private static final UpdateStreamIdSerialiser IDS = new UpdateStreamIdSerialiser();
    /**
     * One id is reused by the stream request and the protocol 19 responses; the protocol 15 cases
     * use their own ids, whose first argument is 0.
     */
    private static final UpdateStreamId ID = new UpdateStreamId(3, 77L, 5L);
    private static final IBytes VALUE = IBytes.toIBytes(new byte[] {1, 2, 3});

    static Stream<Arguments> values() {
        final EventMetadataImpl original = new EventMetadataImpl(10L, 1_000L, "alice");
        final EventMetadataImpl edit = new EventMetadataImpl(11L, 2_000L, "bob");
        // The first event is its own original. The second is built from the edit metadata, with
        // the first event's metadata as its original and a different one-byte value, so the result
        // holds both a plain event and an edited one.
        final RangeQueryResult rangeQueryResult = new RangeQueryResult("string", 5L, Arrays.asList(
            EventImpl.<Bytes>createEvent(original, original, VALUE),
            EventImpl.<Bytes>createEvent(edit, original, IBytes.toIBytes(new byte[] {9}))));
        // Supplies the string and int64 data types named in the edit and append requests.
        final DataTypesImpl dataTypes = new DataTypesImpl();

        return Stream.of(
            Arguments.of("stream id", IDS, ID),
            Arguments.of("stream request", new UpdateStreamRequestSerialiser(IDS), new UpdateStreamRequest(ID, VALUE)),
            Arguments.of("create response 19", new Protocol19CreateUpdateStreamResponseSerialiser(IDS),
                new CreateUpdateStreamResponse(ID)),
            Arguments.of("add topic response 19", new Protocol19UpdateStreamAddTopicResponseSerialiser(IDS),
                new UpdateStreamAddTopicResponse(TopicCreationResult.CREATED, ID)),
            Arguments.of("create response 15", new Protocol15CreateUpdateStreamResponseSerialiser(),
                new CreateUpdateStreamResponse(new UpdateStreamId(0, 77L, 5L))),
            Arguments.of("add topic response 15", new Protocol15UpdateStreamAddTopicResponseSerialiser(),
                new UpdateStreamAddTopicResponse(TopicCreationResult.EXISTS, new UpdateStreamId(0, 1L, 2L))),
            Arguments.of("time series edit", new TimeSeriesEditRequestSerialiser(),
                new TimeSeriesEditRequest("a/b", dataTypes.string(), 10L, VALUE)),
            Arguments.of("time series timestamp append", new TimeSeriesTimestampAppendRequestSerialiser(),
                new TimeSeriesTimestampAppendRequest("a/b", dataTypes.int64(), VALUE, 1234L)),
            Arguments.of("time series update response", new TimeSeriesUpdateResponseSerialiser(), edit),
            Arguments.of("range query result", new RangeQueryResultSerialiser(), rangeQueryResult));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("values")
    <T> void roundTrip(String name, Serialiser<T> serialiser, T value) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialiser.write(out, value);
        final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // Values are compared with equals, so this check reaches only the fields that each value's
        // equals compares.
        assertEquals(value, serialiser.read(in));
        // Catches readers that stop before the end of what the writer produced.
        assertEquals(0, in.available(), "bytes left over");
    }
}
