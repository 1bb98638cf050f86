package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.ByteSource;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Abstract outbound handshake.
 *
 */
public abstract class AbstractOutboundHandshake implements OutboundHandshake {

    private final ScheduledExecutorService backgroundThreadPool;
    private final ServerDetails serverDetails;

    /**
     * Constructor.
     *
     * @param serverDetails the details of the server
     * @param backgroundThreadPool the background thread pool
     */
    protected AbstractOutboundHandshake(
        ServerDetails serverDetails,
        ScheduledExecutorService backgroundThreadPool) {

        this.serverDetails = serverDetails;
        this.backgroundThreadPool = backgroundThreadPool;
    }

    /**
     * @return the details of the server to which the handshake will be performed
     */
    protected final ServerDetails getServerDetails() {
        return serverDetails;
    }

    /**
     * Reads a deserialised connection response, handling partial reads.
     *
     * @param input the input stream
     * @param buffer the current input buffer
     * @param responseDeserialiser the deserialiser initialised for the current buffer
     * @return a successful response
     * @throws IOException if there was a read exception or the response could not be understood
     */
    protected final ConnectionResponse readConnectionResponse(
        ByteSource input,
        ByteBuffer buffer,
        ByteBufferDeserialiser responseDeserialiser) throws IOException {

        // Remember the start of the data we've been processing
        int startOfData = buffer.position();

        // Each pass re-deserialises from startOfData over everything read so far, because a
        // partial read gives INSUFFICIENT_DATA and the deserialiser starts again.
        for (;;) {
            // Remember where we were in the data
            int endOfData = buffer.limit();
            if (buffer.hasRemaining()) {
                Object response = responseDeserialiser.read(buffer);
                if (ByteBufferDeserialiser.DeserialisationResult.decode(response) !=
                    ByteBufferDeserialiser.DeserialisationResult.INSUFFICIENT_DATA) {
                    // Finished reading the connection response
                    ConnectionResponse ret = ByteBufferDeserialiser.DeserialisationResult.deserialisedValue(response);
                    // A response that decodes but has a failure code throws from checkSuccess
                    // rather than being returned.
                    ret.getCode().checkSuccess();
                    return ret;
                }
            }

            // Move the end of processed data to the current position
            buffer.position(endOfData);

            // Make all buffer space available for writing
            buffer.limit(buffer.capacity());

            // Read some more data
            int num = readWithTimeout(input, buffer);

            if (num == -1) {
                // The peer closed the connection before a complete response arrived.
                throw new ConnectionException("EOF before response read");
            }

            // Switch so we can read from the buffer again
            buffer.limit(buffer.position());

            // And reset the position to the beginning of the bytes we're processing
            buffer.position(startOfData);
        }
    }

    /**
     * Read from the channel using the client connection timeout.
     *
     * @param input the channel to read from
     * @param buffer the buffer to read into
     * @return the number of bytes read, possibly zero, or -1 if the channel has reached end-of-stream
     * @throws IOException If an error occurs
     *
     */
    protected final int readWithTimeout(ByteSource input, ByteBuffer buffer) throws IOException {
        // Close the channel if the read does not complete within the connection timeout
        ScheduledFuture<?> future = backgroundThreadPool.schedule(
            input::close, serverDetails.getConnectionTimeout(), TimeUnit.MILLISECONDS);
        try {
            // If the timeout fires first, the close makes this read fail with an IOException
            // rather than block forever.
            return input.read(buffer);
        }
        finally {
            // The future is cancelled even when the read succeeds, so a late timeout cannot close
            // a channel that is still in use.
            future.cancel(true);
        }
    }
}
