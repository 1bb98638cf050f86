package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.ByteSource;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Outbound handshake specialisation for HTTP transports.
 *
 */
public abstract class AbstractHTTPOutboundHandshake extends AbstractOutboundHandshake {

    /**
     * Constructor.
     *
     * @param serverDetails the details of the server
     * @param backgroundThreadPool the background thread pool
     */
    protected AbstractHTTPOutboundHandshake(
        ServerDetails serverDetails,
        ScheduledExecutorService backgroundThreadPool) {

        super(serverDetails, backgroundThreadPool);
    }

    @Override
    public final ConnectionResponse connect(
        NetworkChannel input,
        ConnectionRequest connectionRequest,
        ByteBuffer initialBuffer) throws IOException {

        // The request has to be written completely before the response is read from the same
        // channel. The initial buffer may already hold bytes left over from channel creation.
        sendConnectRequest(input, connectionRequest);
        return processResponse(input, initialBuffer);
    }

    @Override
    public final ConnectionResponse reconnect(
        NetworkChannel input,
        ReconnectionRequest reconnectionRequest,
        ByteBuffer initialBuffer) throws IOException {

        sendReconnectRequest(input, reconnectionRequest);
        return processResponse(input, initialBuffer);
    }

    @Override
    public final ConnectionResponse reverseConnect(
        NetworkChannel input,
        ReverseConnectionRequest reverseConnectionRequest,
        ByteBuffer initialBuffer) throws IOException {

        sendReverseConnectRequest(input, reverseConnectionRequest);
        return processResponse(input, initialBuffer);
    }

    /**
     * Sends the connection request to the server
     *
     * @param output where to send the request
     * @param connectionRequest the connection request
     * @throws IOException if there was an I/O error
     */
    protected abstract void sendConnectRequest(
        ByteSink output,
        ConnectionRequest connectionRequest) throws IOException;

    /**
     * Sends the reconnection request to the server
     *
     * @param output where to send the request
     * @param reconnectionRequest the reconnection request
     * @throws IOException if there was an I/O error
     */
    protected abstract void sendReconnectRequest(
        ByteSink output,
        ReconnectionRequest reconnectionRequest) throws IOException;

    /**
     * Sends the reverse connection request to the server
     *
     * @param output where to send the request
     * @param reverseConnectionRequest the connection request
     * @throws IOException if there was an I/O error
     */
    protected abstract void sendReverseConnectRequest(
        ByteSink output,
        ReverseConnectionRequest reverseConnectionRequest) throws IOException;

    /**
     * Reads the server response.
     *
     * @param input where to read the connection response
     * @param initialBuffer buffer for reading HTTP response
     * @return the deserialised connection response
     * @throws IOException if an error occurs reading from the network
     */
    protected abstract ConnectionResponse processResponse(NetworkChannel input, ByteBuffer initialBuffer)
        throws IOException;

    /**
     * Read HTTP headers from the channel.
     *
     * @param input where to read from
     * @param buffer buffer to read into
     * @return parsed http headers
     * @throws IOException if an error occurs reading from the network
     */
    protected final HTTPHeaders readHttpHeaders(ByteSource input, ByteBuffer buffer) throws IOException {
        for (;;) {
            // On entry the buffer is in write mode, with data up to position. The flip exposes
            // everything read so far so it can be parsed.
            buffer.flip(); // ensure the buffer is ready for reading
            HTTPHeaders headers = HTTPHeaders.parseBuffer(buffer);
            // A null result means the headers are not yet complete. In that case the loop reads
            // more and re-parses from the start.
            if (headers != null) {
                return headers;
            }

            // This only widens the limit. It assumes parseBuffer left the position at the end of
            // the unparsed data, so the next read appends instead of overwriting.
            buffer.limit(buffer.capacity());           // make the whole buffer available for writing

            // A read of zero bytes just loops again. Only end-of-stream ends the loop without
            // headers.
            int num = readWithTimeout(input, buffer);

            if (num == -1) {
                throw new ConnectionException(
                    "Unable to read HTTP response headers",
                    new ClosedChannelException());
            }
        }
    }

    /**
     * @param out the output stream to write to
     * @param key the header key
     * @param value the header string value
     * @throws IOException if write failed
     */
    protected static void encodeHeader(OutputStream out, byte[] key, String value) throws IOException {
        out.write(key);
        out.write(HTTPConstants.COLON_SPACE_BYTES);
        // The value is ASCII-encoded as it stands. percentEncodeHeader is for values that may
        // contain other characters.
        FastEncoder.asciiEncode(value, out);
        out.write(HTTPConstants.CRLF);
    }

    /**
     * @param out the output stream to write to
     * @param key the header key
     * @param value the header string value
     * @throws IOException if write failed
     */
    protected static void percentEncodeHeader(OutputStream out, byte[] key, String value) throws IOException {
        out.write(key);
        out.write(HTTPConstants.COLON_SPACE_BYTES);
        URIEncoder.percentEncode(value, out);
        out.write(HTTPConstants.CRLF);
    }

    /**
     * @param out the output stream to write to
     * @param key the header key
     * @param value the header integer value
     * @throws IOException if write failed
     */
    protected static void encodeHeader(OutputStream out, byte[] key, int value) throws IOException {
        encodeHeader(out, key, Integer.toString(value));
    }

    /**
     * @param out the output stream to write to
     * @param sessionToken the session token value to encode
     * @throws IOException if write failed
     */
    protected static void encodeSessionToken(OutputStream out, SessionToken sessionToken) throws IOException {
        out.write(HTTPConstants.SESSION_TOKEN_HEADER_BYTES);
        out.write(HTTPConstants.COLON_SPACE_BYTES);
        // The token bytes are written raw with no further encoding.
        sessionToken.toBytes().copyTo(out);
        out.write(HTTPConstants.CRLF);
    }

}
