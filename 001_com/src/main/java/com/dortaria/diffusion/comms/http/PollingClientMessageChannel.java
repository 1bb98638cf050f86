/*
 * Runs a client session over HTTP long polling using two separate HTTP connections. The poll
 * connection repeatedly posts an empty request (method header "1") and reads each response body,
 * which is base64 text, possibly compressed, holding length-prefixed messages that go to the
 * listener. The send connection posts batches of queued messages as base64 (method "2") and
 * expects a bodiless 200 response before the next batch. Each half keeps its own busy/ready
 * request state and sequence counter; the message channel completes its close only once both
 * halves are closed. Requests are written on the multiplexer thread and responses are read on
 * inbound threads.
 */
package com.dortaria.diffusion.comms.http;

import static com.dortaria.diffusion.http.URIEncoder.percentEncodePath;
import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;
import static com.dortaria.diffusion.message.MessageChannelListener.SendResult.MESSAGES_PENDING;
import static com.dortaria.diffusion.message.MessageChannelListener.SendResult.QUEUE_DRAINED;
import static com.dortaria.diffusion.message.MessageEncoding.extractMessageEncoding;
import static com.dortaria.diffusion.message.MessageEncoding.extractMessageType;
import static com.dortaria.diffusion.utils.CharsetUtils.asciiToString;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactory;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.io.base64.Base64OutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageChannelListener.SendResult;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.zip.DataFormatException;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Polling Message Channel for HTTP clients.
 */
public final class PollingClientMessageChannel
    extends MessageChannelImpl
    implements ReadChannelHandler {

    private static final Logger LOG = I18nLogger.getLogger(PollingClientMessageChannel.class);

    /**
     * The header name and value that the server uses in either response type to say the session is
     * unknown; the value is compared case-insensitively in both handleInput methods.
     */
    private static final String DIFFUSION_CONNECTION_HEADER = "diffusion-connection";

    private static final String RECONNECT_HEADER_VALUE = "reconnect";

    /**
     * Read once per channel from a system property. When true, the send connection is treated as
     * free as soon as a request is written, and a single read may hold several send responses back
     * to back.
     */
    private final boolean httpPipelining;

    private final PollChannel pollChannel;

    private final SendChannel sendChannel;

    /**
     * Upper bound, in bytes, on each message length read from a poll response; a larger length
     * raises MaxMessageSizeException, which closeTaskOnError turns into a MESSAGE_TOO_LARGE close
     * while a poll is outstanding.
     */
    private final int maximumMessageSize;

    private final NetworkContext networkContext;

    private final NetworkChannelFactory networkChannelFactory;

    private final ServerDetails serverDetails;

    private final ExecutionPool inboundThreadPool;

    private final MessageParser messageParser;

    /**
     * Written into the session token header of every poll and send request by encodeSessionToken.
     */
    private final SessionToken token;

    /**
     * Construct a polling HTTP client message channel and start polling.
     *
     * @param networkChannel the network channel to the class where the
     * message channel is being constructed.
     * @param serverDetails the details of the server
     * @return the polling message channel
     */
    public static PollingClientMessageChannel createPollingClientMessageChannel(
        int maximumMessageSize,
        NetworkContext networkContext,
        ConnectionInfo connectionInfo,
        NetworkChannel networkChannel,
        NetworkChannelFactory networkChannelFactory,
        MessageParser messageParser,
        SessionToken sessionToken,
        ServerDetails serverDetails,
        ExecutionPool inboundThreadPool,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener listener) {

        // The first poll starts only after the constructor returns, because poll() builds a method
        // reference from the outer pollChannel field, and that field is assigned near the end of
        // the constructor.
        PollingClientMessageChannel messageChannel = new PollingClientMessageChannel(
            maximumMessageSize,
            networkContext,
            connectionInfo,
            networkChannel,
            networkChannelFactory,
            messageParser,
            sessionToken,
            serverDetails,
            inboundThreadPool,
            multiplexerClient,
            listener
        );
        // Marks the poll state busy and queues the first poll request on the multiplexer; the
        // request is written later, not on this thread.
        messageChannel.pollChannel.poll();

        return messageChannel;
    }

    /**
     * Constructor.
     *
     * @param networkChannel the network channel to the class where the
     * message channel is being constructed.
     * @param serverDetails the details of the server
     */
    private PollingClientMessageChannel(
        int maximumMessageSize,
        NetworkContext networkContext,
        ConnectionInfo connectionInfo,
        NetworkChannel networkChannel,
        NetworkChannelFactory networkChannelFactory,
        MessageParser messageParser,
        SessionToken sessionToken,
        ServerDetails serverDetails,
        ExecutionPool inboundThreadPool,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener listener) {

        // The output buffer size given to the base class is the same value doSendMessages uses to
        // bound the size of each HTTP send request.
        super(
            connectionInfo,
            serverDetails.getOutputBufferSize(),
            multiplexerClient,
            listener);

        token = sessionToken;
        this.networkContext = networkContext;
        this.networkChannelFactory = networkChannelFactory;
        this.serverDetails = serverDetails;
        this.inboundThreadPool = inboundThreadPool;
        this.messageParser = messageParser;

        this.maximumMessageSize = maximumMessageSize;
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case; a missing property disables pipelining.
        httpPipelining = Boolean.getBoolean("diffusion.client.http_pipelining");

        // The poll half reuses the network channel passed in, while the send half opens its own
        // connection only when prepareToSend first needs one.
        pollChannel = new PollChannel(networkChannel);
        sendChannel = new SendChannel();
    }

    /**
     * Without pipelining this does nothing, and the send half becomes ready again only when
     * SendChannel.handleInput sees a 200 response.
     */
    @Override
    protected void writeBufferComplete() {

        /*
         * Used only when HTTP pipelining is enabled. The send channel is set
         * ready without waiting for the response to the send request.
         */
        if (httpPipelining) {
            sendChannel.setReady();
            setReadyToSend();
        }
    }

    @Override
    @MultiplexerOnly
    protected void doSendMessages(
        MultiplexerState state,
        Message firstMessage,
        MessageChannelFeeder feeder,
        long now,
        MultiplexerExecutor partialWriteExecutor) {

        sendChannel.doSendMessages(
            state, firstMessage, feeder, now, partialWriteExecutor);
    }

    @Override
    @MultiplexerOnly
    public boolean prepareToSend() {
        // Short-circuit order matters: the send half's prepareToSend, which may start a connection
        // or mark the send state busy, runs only after the base class has agreed to send.
        return super.prepareToSend() && sendChannel.prepareToSend();
    }

    /**
     * Both close-completion paths in PollChannel read this so that onCloseCompleted fires only
     * after the send half has also closed.
     */
    boolean isSendChannelClosed() {
        return sendChannel.sendState.isClosed();
    }

    boolean isPollChannelClosed() {
        return pollChannel.pollState.isClosed();
    }

    /**
     * Fails both connections directly, with no close handshake on either.
     */
    @Override
    protected void forceCloseConnections() {
        pollChannel.fail();
        sendChannel.fail();
    }

    /**
     * Only the send connection is closed here; the poll connection is closed separately through
     * closeTask or closeTaskOnError.
     */
    @Override
    @MultiplexerOnly
    public void closeOutbound(
        MessageChannelClosedReason reason,
        MultiplexerExecutor partialCloseExecutor,
        DirectByteBufferPool directByteBufferPool) {
        sendChannel.closeOutbound(reason, partialCloseExecutor, directByteBufferPool);
    }

    /**
     * This object is the read handler for the poll connection, since PollChannel passes it to its
     * channel configuration, so the channel reported is the poll one; SendChannel is the handler
     * for its own connection.
     */
    @Override
    public NetworkChannel getChannel() {
        return pollChannel.getChannel();
    }

    @Override
    @InboundThreadOnly
    public ReadControl handleInput(ByteBuffer buffer)
        throws IOException {
        // Inbound reads on the poll connection all pass through here to PollChannel.handleInput.
        return pollChannel.handleInput(buffer);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
            + '['
            + outputStateToString()
            + ','
            + pollChannel.toString()
            + ','
            + sendChannel.toString()
            + ']';
    }

    @Override
    @InboundThreadOnly
    public void handleEOF() {
        LOG.trace("PollChannel.handleEOF() {}", this);

        // End of stream on the poll connection simply starts another poll; sendPollRequest then
        // reconnects if the channel is no longer connected for output.
        pollChannel.poll();
    }

    @Override
    public boolean isConnectionHandler() {
        return false;
    }

    @Override
    public void closeTask() {
        LOG.trace("PollChannel.closeTask() {}", this);
        pollChannel.closeTask();
    }

    @Override
    @InboundThreadOnly
    public void closeTaskOnError(IOException cause) {
        LOG.trace("PollChannel.closeTaskOnError() {}", this, cause);
        pollChannel.closeTaskOnError(cause);
    }

    @Override
    public Object inboundThreadAffinityKey() {
        // Poll responses are processed with the listener's affinity key, whereas SendChannel uses
        // itself as its key, so the two connections are not tied to the same inbound thread.
        return getListener().inboundThreadAffinityKey();
    }

    private void setPollingChannelReadyToSend() {
        // Hops onto the multiplexer thread to tell the base class that sending may resume; callers
        // are inbound threads or connect callbacks.
        getMultiplexerClient().executeInMultiplexer(pool -> setReadyToSend());
    }

    PollChannel getPollChannel() {
        return pollChannel;
    }

    SendChannel getSendChannel() {
        return sendChannel;
    }

    /**
     * A poll channel, which is responsible for requesting messages from the
     * server.
     */
    final class PollChannel {

        /**
         * The underlying MultiplexerChannel.
         */
        private final MultiplexerChannelCreator channel;

        /**
         * The sequence number of the request to be sent.
         */
        @MultiplexerOnly
        private int sequence = 0;

        /**
         * The request state of the poll channel.
         */
        private final RequestBistable pollState = new RequestBistable();

        /**
         * Create a pollChannel with an underlying channel to the HTTP server.
         *
         * @param downStream the channel to the HTTP server
         */
        PollChannel(NetworkChannel downStream) {
            LOG.trace("PollChannel({}) opened", downStream);
            // The configuration names the outer message channel as read handler, which is how poll
            // responses reach the outer handleInput.
            channel = new MultiplexerChannelCreator(
                new ChannelCreationConfiguration(
                    networkChannelFactory,
                    serverDetails,
                    networkContext,
                    inboundThreadPool,
                    PollingClientMessageChannel.this),
                getMultiplexerClient(),
                downStream);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + pollState + channel;
        }

        /**
         * Set the poll channel busy and queue sending a poll request.
         */
        private void poll() {
            // The state becomes busy before the request is queued, so a response is accepted by
            // handleInput, which rejects input while not busy. sendPollRequest runs later as a
            // multiplexer event.
            setBusy();
            // (re)send the poll request
            getMultiplexerClient().enqueueEvent(pollChannel::sendPollRequest);
        }

        /**
         * Set the poll channel ready for a request to be sent.
         *
         * @return the result of setting the poll state ready
         */
        boolean setReady() {
            return pollState.setReady();
        }

        /**
         * Set the poll channel to busy.
         *
         * @return the result of setting the poll state busy
         */
        private boolean setBusy() {
            return pollState.setBusy();
        }

        /**
         * Whether or not a network channel is left to close, completeClose runs with no exception;
         * when one exists it runs only after that channel's inbound side has been closed.
         */
        private void closeTask() {
            channel.close();
            NetworkChannel closeChannel = channel.getChannelToClose();
            if (closeChannel == null) {
                completeClose(null);
            }
            else {
                closeInbound(
                    closeChannel,
                    () -> completeClose(null));
            }
        }

        @InboundThreadOnly
        private void closeTaskOnError(IOException cause) {

            // A busy state means a poll request is outstanding and its response is lost, so the
            // error ends the whole message channel; an error while idle just drops the connection.
            if (pollState.isBusy()) {
                // A poll request is outstanding, so close the message channel
                if (cause instanceof MaxMessageSizeException) {
                    close(
                        MessageChannelClosedReason.MESSAGE_TOO_LARGE,
                        cause);
                }
                else {
                    // Any error other than an oversized message is reported as a read error.
                    close(
                        MessageChannelClosedReason.READ_ERROR,
                        cause);
                }
            }
            else {
                // ensure the channel is closed
                pollChannel.closeNetworkChannel();
                // do the final close if the send channel is closed and the
                // poll channel was not already closed
                if (isSendChannelClosed() && pollState.close()) {
                    // The && means pollState.close() is attempted only once the send half is
                    // already closed; otherwise the code polls again, which opens a new
                    // connection.
                    onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST);
                }
                else {
                    // otherwise poll again
                    pollChannel.poll();
                }
            }
        }

        /**
         * Completes the close of the poll channel, completing the close of the
         * message channel if the send channel is also closed.
         *
         * @param e the exception indicating close failure, may be null
         */
        private void completeClose(IOException e) {
            LOG.trace("PollChannel.completeClose({}), {}", e, this);
            // The poll state is closed only when the send half is already closed, and the channel
            // creator's close is completed in every case.
            if (isSendChannelClosed() && pollState.close()) {
                onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST);
            }
            channel.completeClose();
        }

        private void closeNetworkChannel() {
            channel.shutdown();
        }

        private void fail() {
            channel.fail();
        }

        @InboundThreadOnly
        public ReadControl handleInput(ByteBuffer
            buffer) throws IOException {

            LOG.trace("PollChannel data received for {}", this);

            // A response that arrives without an outstanding poll request is treated as an I/O
            // error rather than being parsed.
            if (!pollState.isBusy()) {
                throw new IOException("Poll response without a request");
            }

            // The start position is kept so that an incomplete response can be re-parsed from its
            // first header byte on the next read.
            int startOfHeaders = buffer.position();
            HTTPHeaders headers =
                HTTPHeaders.parseBuffer(buffer);
            // If response headers are not fully received, come back on next
            // read
            if (headers == null) {
                // Rewinding and compacting moves every unread byte, including the partial headers,
                // to the front of the buffer so the next read appends to them. With 300 header
                // bytes from position 0, all 300 are kept.
                buffer.position(startOfHeaders);
                buffer.compact();
                return READ_CONTROL.partial();
            }

            String contentLengthString = headers.find(
                "content-length");

            // Content-Length
            if (contentLengthString == null) {
                throw new ParseHTTPException(
                    "The 'content-length:' header is missing");
            }

            // A non-numeric value makes parseInt throw NumberFormatException.
            int contentLength =
                Integer.parseInt(contentLengthString, 10);
            // Compares the declared body length with the bytes after the headers. If the headers
            // end at position 120 and the limit is 500, 380 bytes remain: a content-length of 400
            // gives 20 missing and waits for more data, while 380 gives 0 and parsing continues.
            int bytesMissing = contentLength - buffer.remaining();

            // If response body is not fully received, come back on next read
            if (bytesMissing > 0) {

                // Go back to the position before attempting to parse headers,
                // so the complete headers ByteBuffer can be re-parsed
                buffer.position(startOfHeaders);
                // The headers are re-parsed from scratch next time, so no partial parse state is
                // kept between reads.
                buffer.compact();

                return READ_CONTROL.partial();
            }

            // Check for diffusion-connection: header.
            String diffusionConnectionString = headers
                .find(DIFFUSION_CONNECTION_HEADER);
            // The session is unknown on the server that answered, so the message channel is closed
            // and the reader is told to close the connection.
            if (RECONNECT_HEADER_VALUE.equalsIgnoreCase(diffusionConnectionString)) {
                LOG.trace(
                    "Poll request received by wrong server. Attempting " + "reconnect");
                close(
                    MessageChannelClosedReason.SESSION_UNKNOWN_TO_SERVER,
                    null);
                return READ_CONTROL.close();
            }

            // Update the limit on the buffer to point to the end of the
            // content.
            buffer.limit(buffer.position() + contentLength);
            // The limit set just above confines parsing to this response's body, so with position
            // 120 and content-length 380 the limit becomes 500. A false result means an abort
            // notification arrived, which ends the session as a remote close request.
            if (!parseAndNotifyMessages(getDecodedResponseBuffer(buffer, headers))) {
                LOG.trace("PollChannel.handleInput() {}, read ABORT", this);
                close(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null);
                return READ_CONTROL.complete();
            }

            // Start listening for new message response if the connection is
            // up already. Otherwise open the connection and start listening
            // there.
            if (channel.isConnectedOutbound()) {
                // The state goes back to ready and then busy at once through poll(), so a new poll
                // is queued on the same connection straight after each response.
                LOG.trace("Poll response received for {}", PollingClientMessageChannel.this);

                // Set the connection to ready
                setReady();
                // Reset the receive channel to receive messages
                poll();
            }
            else {
                LOG.trace(
                    "Poll response received, but no channel for {}", PollingClientMessageChannel.this);

                // The poll connection can no longer carry a request, so a new network channel is
                // created off the multiplexer thread, and reading stays suspended until the future
                // completes.
                CompletableFuture<NetworkChannel> channelCreation =
                    new CompletableFuture<>();

                NetworkChannelCreator creator =
                    new NetworkChannelCreator(
                        networkChannelFactory,
                        serverDetails,
                        networkContext,
                        channelCreation);

                // On success polling resumes. A null channel means creation failed, and the whole
                // message channel closes as connection lost with that failure.
                channelCreation.whenComplete((nc, failure) -> {
                    if (nc != null) {
                        LOG.trace(
                            "Connected poll channel for {}", PollingClientMessageChannel.this);
                        // Reset the receive channel to receive messages
                        poll();
                    }
                    else {
                        LOG.trace(
                            "Failed to connect poll channel for {}", PollingClientMessageChannel.this);
                        close(
                            MessageChannelClosedReason.CONNECTION_LOST,
                            failure);
                    }
                });

                getMultiplexerClient()
                    .dispatchInNonMultiplexerThread(creator);
                // Hands the future to the reader so this connection's reading is suspended until
                // channel creation finishes.
                return READ_CONTROL.suspendedComplete(channelCreation);
            }
            return READ_CONTROL.complete();
        }

        /**
         * Parses the messages in the response body one by one and notifies
         * the listener of each.
         *
         * @param body the message response sent to the client
         * @return {@code false} if an abort notification was received
         * @throws IOException if message parsing error occurs
         */
        private boolean parseAndNotifyMessages(
            ByteBuffer body) throws IOException {

            // Each frame has a 5-byte header, a 4-byte length and a type-and-encoding byte,
            // followed by its body. From protocol 12 the length comes first; older protocols put
            // the type byte first.
            while (body.hasRemaining()) {
                int length;
                byte messageTypeAndEncoding;
                if (getConnectionInfo().getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
                    length = body.getInt();
                    messageTypeAndEncoding = body.get();
                }
                else {
                    messageTypeAndEncoding = body.get();
                    length = body.getInt();
                }

                // The size check happens before the limit is narrowed, so an oversized frame never
                // reaches the parser.
                if (length > maximumMessageSize) {
                    throw MaxMessageSizeException.logWithoutStackTrace(
                        "Received message length of "
                            + length
                            + " bytes exceeding the configured maximum message " + "size of "
                            + maximumMessageSize
                            + " bytes");
                }

                // Narrowing the limit stops the parser reading into the next frame. With the
                // header read at position 0, the body starts at 5; a length of 20 sets the limit
                // to 25. The limit is then restored to capacity, which here is the full decoded
                // length because the buffer wraps a whole array.
                body.limit(body.position() + length);
                Message message =
                    messageParser.parseMessage(
                        extractMessageType(messageTypeAndEncoding),
                        extractMessageEncoding(messageTypeAndEncoding),
                        body);
                // The listener is notified before the abort check, so it receives the abort
                // message itself.
                getListener().messageReceived(message);
                body.limit(body.capacity());

                // Compared by identity with the shared instance; any frames after an abort in the
                // same body are not parsed.
                if (message == AbortNotificationMessage.INSTANCE) {
                    return false;
                }
            }

            return true;
        }

        private ByteBuffer getDecodedResponseBuffer(
            final ByteBuffer buffer, final HTTPHeaders headers)
            throws IOException {

            // Any content-encoding header at all selects zlib decompression; its value is not
            // examined.
            if (null != headers.find("content-encoding")) {
                final ZlibCompression compressor = ZlibCompression.forThread();
                try {
                    // Both paths copy out exactly the bytes up to the limit, which handleInput has
                    // set to the end of the body.
                    final byte[] compressedPayload = new byte[buffer.remaining()];
                    buffer.get(compressedPayload, 0, compressedPayload.length);

                    final IBytesOutputStream decompressed =
                        compressor.decompress(
                            compressedPayload,
                            0,
                            compressedPayload.length);

                    // The decompressed bytes are base64 text, read as UTF-8 and then decoded into
                    // message frames.
                    return decodeBase64(decompressed.fromUTF8());
                }
                catch (DataFormatException e) {
                    // A corrupt compressed body becomes an IOException, the same kind of failure
                    // as other read errors.
                    throw new IOException(
                        "Fail to decompress the response body", e);
                }
            }

            final byte[] data = new byte[buffer.remaining()];
            buffer.get(data);

            // An uncompressed body is base64 ASCII text that is decoded directly.
            return decodeBase64(asciiToString(data));
        }

        NetworkChannel getChannel() {
            return channel.getChannel();
        }

        private ByteBuffer decodeBase64(String data) {
            // The wrapped buffer's capacity equals the decoded length, which
            // parseAndNotifyMessages relies on when it resets the limit to capacity.
            return ByteBuffer.wrap(Base64.decode(data));
        }

        /**
         * Sends the poll request to the server.
         *
         * @param state the multiplexer state
         */
        @MultiplexerOnly
        private void sendPollRequest(MultiplexerState state) {
            // Once output is closed, queued poll events do nothing.
            if (!isOutputOpen()) {
                return;
            }
            // In each case where the channel is not connected for output, nothing is written; the
            // request goes out only from a later call made through poll().
            if (!channel.isConnectedOutbound()) {
                // A channel that is connected but cannot take output is shut down, and the poll is
                // retried only when setReady returns true.
                if (channel.isConnected()) {
                    // connected but not for output, so close the channel
                    // and retry sending the request with a new channel
                    closeNetworkChannel();

                    if (setReady()) {
                        poll();
                    }
                }
                else if (channel.isFailed()) {
                    LOG.trace("Error sending poll request for {}", this);
                    // A failed connection ends the message channel instead of retrying.
                    close(MessageChannelClosedReason.CONNECTION_LOST, null);
                }
                else if (!channel.isConnectionPending()) {
                    // A new connection is started only when none is pending. On success the
                    // request is retried through poll() when setReady returns true; on failure the
                    // message channel closes.
                    channel.connect().whenComplete((nc, failure) -> {
                        if (failure != null) {
                            close(MessageChannelClosedReason.CONNECTION_LOST, failure);
                        }
                        else if (setReady()) {
                            poll();
                        }
                    });
                }
                return;
            }

            NetworkChannel channelForSend = channel.getChannel();

            LOG.trace("PollChannel Sending a new poll request to server for {}", this);
            // 1024 bytes is allocated for the request line and headers, since a poll request has
            // no body.
            ByteBuffer buffer = channelForSend.bufferForWriting(
                state.getDirectByteBufferPool(), 1024);
            encodeRequestLine(buffer, serverDetails.getPath());
            // The post-increment means the first poll carries sequence 0, and the counter advances
            // only when a request is actually built.
            formatMessageHeaders(
                buffer,
                "1",
                sequence++);
            // Content length zero, then an empty line that ends the headers.
            buffer.put(HTTPConstants.ZERO_CONTENT_LENGTH_CRLF_BYTES);
            buffer.put(HTTPConstants.CRLF);
            buffer.flip();

            // Only a failed write is handled: the state is set ready and the poll is re-queued. A
            // successful write leaves the state busy until the response arrives.
            channelForSend.nonBlockingWrite(
                buffer,
                state.getDirectByteBufferPool(),
                getMultiplexerClient())
                .whenComplete((result, error) -> {
                if (error != null) {
                    LOG.trace("Poll request failed: {}", this);
                    if (setReady()) {
                        poll();
                    }
                }
            });
        }

    }

    /**
     * Sends batches of outgoing messages as base64 HTTP request bodies over its own connection and
     * reads the bodiless responses that free it for the next batch. It is its own read handler and
     * affinity key, and it moves between busy and ready through prepareToSend and handleInput.
     */
    @NotThreadSafe
    final class SendChannel implements ReadChannelHandler {

        /**
         * The sequence number of the request to be sent.
         */
        @MultiplexerOnly
        private int sequence = 0;

        /**
         * The request state of the send channel.
         */
        private final RequestBistable sendState = new RequestBistable();

        /**
         * No existing channel is given, so this connection is opened on demand by prepareToSend,
         * and this SendChannel receives its responses.
         */
        private final MultiplexerChannelCreator channel =
            new MultiplexerChannelCreator(
                new ChannelCreationConfiguration(
                    networkChannelFactory,
                    serverDetails,
                    networkContext,
                    inboundThreadPool,
                    this),
                getMultiplexerClient());

        @InboundThreadOnly
        private boolean isBusy() {
            return sendState.isBusy();
        }

        boolean setReady() {
            return sendState.setReady();
        }

        /**
         * @return {@code true} if the send channel is connected and has been
         * set busy for sending.
         */
        @MultiplexerOnly
        private boolean prepareToSend() {
            LOG.trace("SendChannel.prepareToSend(): {}", this);

            // Returns false after output or the send half has closed, so no batch is started.
            if (!isOutputOpen()) {
                return false;
            }

            if (isSendChannelClosed()) {
                return false;
            }

            // A usable connection is marked busy at once, and the caller then goes on to
            // doSendMessages.
            if (channel.isConnectedOutbound()) {
                sendState.setBusy();
                return true;
            }

            if (!channel.isConnectionPending()) {
                // The connect outcome arrives asynchronously: failure closes the whole message
                // channel, while success sets the state ready and asks the multiplexer to retry
                // sending.
                channel.connect().whenComplete((nc, failure) -> {
                    if (failure != null) {
                        close(MessageChannelClosedReason.CONNECTION_LOST, failure);
                    }
                    else {
                        setReady();
                        setPollingChannelReadyToSend();
                    }
                });

                // Checked again because the channel may have become connected for output during
                // connect(); otherwise the send waits for the callback above.
                if (channel.isConnectedOutbound()) {
                    sendState.setBusy();
                    return true;
                }
            }

            return false;
        }

        @Override
        public NetworkChannel getChannel() {
            return channel.getChannel();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + sendState + channel;
        }

        @Override
        @InboundThreadOnly
        public ReadControl handleInput(ByteBuffer buffer)
            throws IOException {

            LOG.trace("SendChannel data received for {}", this);

            // An empty read carries no response, so the reader is asked for more.
            if (!buffer.hasRemaining()) {
                return READ_CONTROL.partial();
            }

            // Records whether at least one 200 response was consumed, since with pipelining one
            // buffer may hold several responses.
            boolean readyToSend = false;
            while (buffer.hasRemaining()) {
                HTTPHeaders httpHeaders =
                    HTTPHeaders.parseBuffer(buffer);
                // If response headers are not fully received, come back on next
                // read
                if (httpHeaders == null) {
                    // Responses already handled still let the multiplexer resume sending before
                    // the rest of the data is awaited.
                    if (readyToSend) {
                        setPollingChannelReadyToSend();
                    }
                    return READ_CONTROL.partial();
                }

                // Leftover bytes after a header block can only be another pipelined response;
                // without pipelining they count as an unexpected body.
                if (buffer.hasRemaining()) {
                    if (!httpPipelining) {
                        throw new IOException(
                            "The server is not expected to send a body with this"
                                + " response");
                    }
                }

                String responseLine = httpHeaders.getFirstLine();
                // The status is matched as a substring of the first line, so only a 200 OK or a
                // 413 is accepted; every other status is an error.
                if (responseLine.contains("200 OK")) {
                    // Check for diffusion-connection: header.
                    String diffusionConnectionString = httpHeaders
                        .find(DIFFUSION_CONNECTION_HEADER);
                    if (RECONNECT_HEADER_VALUE.equalsIgnoreCase(diffusionConnectionString)) {
                        LOG.trace("Send request received by wrong server. Attempting " + "reconnect");
                        close(
                            MessageChannelClosedReason.SESSION_UNKNOWN_TO_SERVER,
                            null);
                        return READ_CONTROL.close();
                    }

                    readyToSend = true;
                }
                else if (responseLine.contains("413 Request Entity Too Large")) {
                    // The server rejected a request as too large, reported with the same exception
                    // type as an oversized incoming message.
                    throw MaxMessageSizeException.logWithoutStackTrace("The server received a message whose length "
                        + "exceeded the configured maximum message size");
                }
                else {
                    // Unexpected response code
                    throw new IOException(
                        "Unexpected HTTP response code: " + responseLine);
                }
            }
            // The send state is set ready here, after all complete responses in the buffer have
            // been consumed.
            if (readyToSend) {
                setReady();
                setPollingChannelReadyToSend();
            }

            return READ_CONTROL.complete();
        }

        @Override
        @InboundThreadOnly
        public void handleEOF() {
            // End of stream on the send connection is only logged; the next prepareToSend deals
            // with the connection state.
            LOG.trace("SendChannel.handleEOF() {}", this);
        }

        @Override
        public boolean isConnectionHandler() {
            return false;
        }

        @Override
        public void closeTask() {
            LOG.trace("SendChannel.closeTask() {}", this);
            // A busy send means a request is unanswered, so the whole message channel closes;
            // otherwise only the connection's inbound side is closed and the creator's close
            // completed.
            channel.close();
            if (isBusy()) {
                LOG.trace("SendChannel.closeTask() busy close {}", this);
                close(MessageChannelClosedReason.CONNECTION_LOST, null);
            }
            else {
                NetworkChannel closeChannel = channel.getChannelToClose();
                if (closeChannel == null) {
                    channel.completeClose();
                }
                else {
                    closeInbound(closeChannel, channel::completeClose);
                }
            }
        }

        private void closeNetworkChannel() {
            channel.shutdown();
        }

        private void fail() {
            channel.fail();
        }

        @Override
        public void closeTaskOnError(IOException cause) {
            LOG.trace("SendChannel.closeTaskOnError() {}", this, cause);
            // The same rule as closeTask: an error during an outstanding send is fatal, while an
            // error on an idle connection only shuts that connection down.
            if (isBusy()) {
                close(MessageChannelClosedReason.CONNECTION_LOST, cause);
            }
            else {
                closeNetworkChannel();
            }
        }

        @MultiplexerOnly
        private void closeOutbound(
            MessageChannelClosedReason reason,
            MultiplexerExecutor partialCloseExecutor,
            DirectByteBufferPool directByteBufferPool) {
            // When a network channel exists, its outbound side is closed without blocking and
            // completion is reported when that finishes; otherwise completion is reported at once.
            channel.close();
            NetworkChannel channelToClose = channel.getChannelToClose();
            if (channelToClose != null) {
                channelToClose
                    .nonBlockingCloseOutbound(
                        directByteBufferPool,
                        partialCloseExecutor)
                    .whenComplete((result, ex) -> completeCloseOutbound(reason, ex));
            }
            else {
                completeCloseOutbound(reason, null);
                channel.completeClose();
            }
        }

        /**
         * Completes the outbound close, by setting the send state closed and
         * notifying the message channel.
         *
         * @param reason the reason for the close
         * @param e if not null, the throwable indicating close failure
         */
        private void completeCloseOutbound(
            MessageChannelClosedReason reason,
            Throwable e) {
            LOG.trace(
                "SendChannel.completeClose({}, {}), {}", reason, e, this);
            // Closing the send state first matters because isSendChannelClosed, checked by the
            // poll half's close paths, must already be true when the poll half finishes closing.
            sendState.close();
            onCloseOutbound(reason, e);
        }

        @Override
        public Object inboundThreadAffinityKey() {
            return this;
        }

        @MultiplexerOnly
        void doSendMessages(
            MultiplexerState state,
            Message firstMessage,
            MessageChannelFeeder feeder,
            long now,
            MultiplexerExecutor partialWriteExecutor) {

            LOG.trace("SendChannel.doSendMessages(): {}", this);

            // Builds one HTTP request: messages are base64-encoded into a per-thread stream, then
            // request line, headers and body are copied into a single buffer from the channel.
            ByteBuffer outputBuffer = null;
            NetworkChannel ch = getChannel();
            ConnectionInfo connectionInfo = getConnectionInfo();

            int outputBufferSize = serverDetails.getOutputBufferSize();
            IBytesOutputStream messages = IBytesOutputStreamImpl.forThread();
            int numberOfMessages = 1;
            // The first message counts toward the totals unconditionally and is written even if it
            // alone exceeds the size budget.
            int billedMessages = firstMessage.billedCost();

            SendResult resultType;
            // The try block ends, closing out, before messages.length() is used below to size the
            // request and its content length.
            try (Base64OutputStream out = new Base64OutputStream(messages)) {
                writeMessageToStream(
                    connectionInfo,
                    firstMessage,
                    out);


                while (true) {
                    // The next message is only peeked, so one that does not fit stays queued for
                    // the next request.
                    Message message = feeder.peekMessage();

                    if (message == null) {
                        resultType = QUEUE_DRAINED;
                        break;
                    }

                    // The budget is the output buffer size minus the HTTP overhead and the bytes
                    // already written. With a size of 8192, a 10-character path (overhead 266) and
                    // 7000 bytes written, 926 remain; a 700-byte message plus its 5-byte header,
                    // if reported as 940 encoded bytes, does not fit and ends the batch as
                    // MESSAGES_PENDING.
                    int newSize =
                        out.encodedSizeWithPendingData(
                            messageSize(connectionInfo, message));
                    if (newSize
                        > outputBufferSize
                            - httpOverhead()
                            - messages.length()) {
                        resultType = MESSAGES_PENDING;
                        break;
                    }

                    // Removed from the feeder only after the size check passed, immediately before
                    // it is written.
                    removePolled(feeder, message);
                    writeMessageToStream(
                        connectionInfo,
                        message,
                        out);
                    numberOfMessages++;

                    billedMessages += message.billedCost();
                }
            }
            catch (IOException e) {
                // It will never occur
                throw new AssertionError(e);
            }

            // The buffer holds exactly the estimated overhead plus the encoded body.
            outputBuffer = ch.bufferForWriting(
                state.getDirectByteBufferPool(),
                httpOverhead() + messages.length());

            formatForHTTP(messages, outputBuffer);
            outputBuffer.flip();

            // Logs the batch using the count of messages actually written into this request.
            MessageLogger.logMessages(feeder, numberOfMessages);

            // The result type tells the base class whether the queue was drained or messages are
            // still pending after this write.
            writeBufferToChannel(
                ch,
                state,
                outputBuffer,
                feeder,
                resultType,
                numberOfMessages,
                billedMessages,
                now,
                partialWriteExecutor);

            LOG.trace("SendChannel.doSendMessages(): {}: sent {} messages", this, numberOfMessages);
        }

        @MultiplexerOnly
        private void formatForHTTP(
            IBytesOutputStream messages,
            final ByteBuffer outputBuffer) {

            // Uses method "2" and its own sequence counter, separate from the poll half's counter;
            // content-length is the base64 body length in bytes.
            encodeRequestLine(outputBuffer, serverDetails.getPath());
            formatMessageHeaders(
                outputBuffer,
                "2",
                sequence++);
            outputBuffer.put(HTTPConstants.CONTENT_LENGTH_BYTES);
            FastEncoder.asciiEncode(
                Integer.toString(messages.length()),
                outputBuffer);
            outputBuffer.put(HTTPConstants.CRLF);
            // The second CRLF ends the headers; the body follows directly.
            outputBuffer.put(HTTPConstants.CRLF);
            messages.copyTo(outputBuffer);
        }

        @MultiplexerOnly
        private int httpOverhead() {
            // A fixed 256-byte allowance for the request line and headers, plus the raw path
            // length because the path appears in the request line.
            int httpOverhead = 256;

            // SERVER PATH STRING - variable
            httpOverhead = httpOverhead + serverDetails.getPath().length();

            return httpOverhead;
        }

    }

    /**
     * Each message writes its own polling header ahead of its body; the whole stream is
     * base64-encoded by the caller's wrapper.
     */
    @MultiplexerOnly
    private static void writeMessageToStream(
        ConnectionInfo connectionInfo,
        Message message,
        OutputStream out) throws IOException {
        message.writeWithPollingHeader(out, connectionInfo);
        MessageLogger.appendMessage(message);
    }

    /**
     * Adds 5 bytes, the same size as the length-and-type header that parseAndNotifyMessages reads
     * per frame, to the message's own size.
     */
    @MultiplexerOnly
    private static int messageSize(ConnectionInfo connectionInfo, Message message) {
        // this includes the 5 byte header
        return message.size(connectionInfo) + 5;
    }

    /**
     * Shared by both request types. The headers are host, protocol version byte, session token,
     * method ("1" poll, "2" send), sequence, and keep-alive so the connection can be reused.
     */
    @MultiplexerOnly
    private void formatMessageHeaders(
        final ByteBuffer buffer, String method, int sequence) {
        encodeHost(buffer, serverDetails);
        encodeHeader(
            buffer,
            HTTPConstants.VERSION_HEADER_BYTES,
            getConnectionInfo().getProtocolVersion().asByte());
        encodeSessionToken(buffer, token);
        encodeHeader(
            buffer,
            HTTPConstants.METHOD_HEADER_BYTES,
            method);
        encodeHeader(
            buffer,
            HTTPConstants.MESSAGE_SEQUENCE_BYTES,
            sequence);
        encodeHeader(
            buffer,
            HTTPConstants.CONNECTION_BYTES,
            "keep-alive");
    }

    /**
     * Writes the POST method, the percent-encoded server path and the HTTP version ending in CRLF.
     */
    private static void encodeRequestLine(
        final ByteBuffer destination, String path) {
        destination.put(PollingClientOutboundHandshake.POST_BYTES);
        percentEncodePath(path, destination);
        destination.put(HTTPConstants.HTTP_VERSION_CRLF_BYTES);
    }

    /**
     * Writes one "key: value" header line, with the value's toString ASCII-encoded.
     */
    private static void encodeHeader(
        final ByteBuffer destination, final byte key[], Object value) {
        destination.put(key);
        destination.put(HTTPConstants.COLON_SPACE_BYTES);
        FastEncoder.asciiEncode(value.toString(), destination);
        destination.put(HTTPConstants.CRLF);
    }

    /**
     * The host is percent-encoded, and the port is always included after a colon.
     */
    private static void encodeHost(
        final ByteBuffer destination, ServerDetails serverDetails) {
        destination.put(HTTPConstants.HOST_BYTES);
        URIEncoder.percentEncode(serverDetails.getHost(), destination);
        destination.put((byte) ':');
        FastEncoder.asciiEncode(
            Integer.toString(serverDetails.getPort()),
            destination);
        destination.put(HTTPConstants.CRLF);
    }

    /**
     * The token's own byte form is copied in as the header value, with no further encoding.
     */
    private static void encodeSessionToken(
        final ByteBuffer destination, final SessionToken sessionToken) {
        destination.put(HTTPConstants.SESSION_TOKEN_HEADER_BYTES);
        destination.put(HTTPConstants.COLON_SPACE_BYTES);
        sessionToken.toBytes().copyTo(destination);
        destination.put(HTTPConstants.CRLF);
    }
}
