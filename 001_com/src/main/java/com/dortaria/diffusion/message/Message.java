package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A message exchanged between a session and the server.
 * <p>
 * On the wire a message is a single type byte followed by its body. In a WebSocket binary frame
 * the frame payload is exactly the type byte and the body. In an HTTP polling body each message
 * is preceded by its body length as a 4-byte big-endian int, then the type byte, then the body.
 * The type byte carries the message type in its low 6 bits and the body encoding in its top 2
 * bits (see {@link MessageEncoding}); messages written by this library always use encoding 0
 * (none). The types are:
 * <table>
 * <caption>Message types</caption>
 * <tr><td>0, 1, 2, 6, 7</td><td>{@link ServiceMessage} request, response, error, response without
 * service id, error without service id</td></tr>
 * <tr><td>4, 5</td><td>{@link ClientTopicMessage} topic value, topic delta</td></tr>
 * <tr><td>8</td><td>{@link AbortNotificationMessage}</td></tr>
 * <tr><td>9</td><td>{@link CloseRequestMessage}</td></tr>
 * </table>
 */
public interface Message {

    /**
     * @return the message type (without encoding bits)
     */
    byte getMessageType();

    /**
     * @return the number of bytes in the body
     */
    int bodySize();

    /**
     * The number of bytes the message needs on a connection, not counting the type byte or any
     * transport header.
     *
     * @param connectionInfo the connection
     * @return the size of the body
     */
    default int size(ConnectionInfo connectionInfo) {
        // Ignores the connection by default. write needs this plus one byte for the type, and the
        // polling header puts four more in front.
        return bodySize();
    }

    /**
     * Write the type byte and the body.
     *
     * @param buffer the buffer to write to, with at least {@code size(connectionInfo) + 1} bytes
     *     remaining
     * @param connectionInfo the connection
     */
    void write(ByteBuffer buffer, ConnectionInfo connectionInfo);

    /**
     * Write the message with the HTTP polling header: the body length (4 bytes), the type byte,
     * then the body.
     *
     * @param out the stream to write to
     * @param connectionInfo the connection
     * @throws IOException if the stream fails
     */
    void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException;

    /**
     * @return the number of billable messages this message counts as
     */
    default int billedCost() {
        // Each message bills as one unless it overrides this; the empty-bodied abort and close
        // messages return 0.
        return 1;
    }
}
