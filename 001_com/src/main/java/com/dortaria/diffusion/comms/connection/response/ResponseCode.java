/*
 * Defines the codes a server returns for a connection request, each with a numeric wire value, a
 * message and a category. A code travels either as a single byte, through toByte and fromByte, or
 * as ASCII decimal text, through putValueASCII. The constructor derives both forms and the
 * toString text once per constant. The private Type category decides the outcome: checkSuccess
 * either returns or throws the SessionException subclass tied to that category, while isSuccess is
 * true only for the plain success category.
 */
package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.ServerInitializingException;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.nio.ByteBuffer;

/**
 * Contains the response code to a connection request.
 *
 */
public enum ResponseCode {

    /**
     * Each code is cast to a byte in the constructor, so it must lie in -128..127; a code of 200
     * would wrap to -56 and be written as the text "-56".
     */
    OK(100, "Connected successfully", Type.SUCCESS),
    /**
     * checkSuccess does not throw for this code, yet isSuccess returns false, because its category
     * is not SUCCESS.
     */
    DOWNGRADE(102, "Server does not support the requested protocol level", Type.DOWNGRADE_REQUIRED),
    RECONNECTED(105, "Reconnected successfully", Type.SUCCESS),
    RECONNECTED_WITH_MESSAGE_LOSS(106, "Reconnected with message loss", Type.SUCCESS),
    /**
     * As with DOWNGRADE, checkSuccess returns normally but isSuccess is false, since only
     * Type.SUCCESS counts as success there.
     */
    REVERSE_CONNECTION_ACCEPTED(107, "Reverse connection accepted", Type.REVERSE_SUCCESS),
    LICENSE_EXCEEDED(
        113,
        "Connection rejected due to license limit",
        Type.FATAL),
    RECONNECTION_UNSUPPORTED(114, "Reconnection not supported by connector", Type.FATAL),
    CONNECTION_PROTOCOL_ERROR(115, "Connection failed - protocol error", Type.FATAL),
    /**
     * This is the only code whose checkSuccess throws AuthenticationException rather than a
     * general establishment failure.
     */
    AUTHENTICATION_FAILED(116, "Authentication failed", Type.AUTHENTICATION),
    UNKNOWN_SESSION(117, "Reconnection failed - the session is unknown", Type.FATAL),
    RECONNECTION_FAILED_MESSAGE_LOSS(118, "Reconnection failed due to message loss", Type.FATAL),
    /**
     * This is the only code mapped to SERVER_INITIALIZING, so checkSuccess throws
     * ServerInitializingException for it.
     */
    REJECTED_SERVER_INITIALISING(
        119,
        "Connection rejected because the server is not ready.",
        Type.SERVER_INITIALIZING),
    /**
     * These codes use a separate low range (1 to 3); decoding goes through each constant's value
     * in CONVERTER, not its declaration order.
     */
    PEER_CONNECTION_FAILED(1, "Peer connection failed", Type.FATAL),
    LOOPBACK_DENIED(2, "Loopback connection to same server denied", Type.FATAL),
    SECONDARY_ACCEPTOR_NOT_FOUND(3, "Secondary acceptor with matching name not found", Type.FATAL);

    /**
     * Converter.
     */
    private static final EnumConverter<ResponseCode> CONVERTER =
        new EnumConverter.Builder<>(ResponseCode.class)
            .bimap(OK.value, OK)
            .bimap(DOWNGRADE.value, DOWNGRADE)
            .bimap(RECONNECTED.value, RECONNECTED)
            .bimap(RECONNECTED_WITH_MESSAGE_LOSS.value, RECONNECTED_WITH_MESSAGE_LOSS)
            .bimap(REVERSE_CONNECTION_ACCEPTED.value, REVERSE_CONNECTION_ACCEPTED)
            .bimap(LICENSE_EXCEEDED.value, LICENSE_EXCEEDED)
            .bimap(RECONNECTION_UNSUPPORTED.value, RECONNECTION_UNSUPPORTED)
            .bimap(CONNECTION_PROTOCOL_ERROR.value, CONNECTION_PROTOCOL_ERROR)
            .bimap(AUTHENTICATION_FAILED.value, AUTHENTICATION_FAILED)
            .bimap(UNKNOWN_SESSION.value, UNKNOWN_SESSION)
            .bimap(RECONNECTION_FAILED_MESSAGE_LOSS.value, RECONNECTION_FAILED_MESSAGE_LOSS)
            .bimap(PEER_CONNECTION_FAILED.value, PEER_CONNECTION_FAILED)
            .bimap(REJECTED_SERVER_INITIALISING.value, REJECTED_SERVER_INITIALISING)
            .bimap(LOOPBACK_DENIED.value, LOOPBACK_DENIED)
            .bimap(SECONDARY_ACCEPTOR_NOT_FOUND.value, SECONDARY_ACCEPTOR_NOT_FOUND)
            .build();

    private final byte value;
    private final String message;
    /**
     * Holds the ASCII decimal digits of value, computed once so that putValueASCII only copies
     * bytes.
     */
    private final byte[] valueBytes;
    /**
     * Holds the text toString returns, built once in the constructor.
     */
    private final String description;
    private final Type type;

    /**
     * Constructor.
     *
     * @param code to use
     * @param message to use
     * @param type of the response
     */
    ResponseCode(int code, String message, Type type) {
        this.message = message;
        this.type = type;
        // The narrowing cast keeps only the low 8 bits; every code listed here is 119 or less, so
        // it is unchanged.
        this.value = (byte) code;
        final String valueAsString = Byte.toString(value);
        // For example, REVERSE_CONNECTION_ACCEPTED (107) gives the three bytes of "107", and
        // PEER_CONNECTION_FAILED (1) gives the single byte of "1".
        this.valueBytes = CharsetUtils.stringToASCII(valueAsString);
        // For example, OK yields "OK - 100 Connected successfully".
        this.description = name() + " - " + valueAsString + " " + message;
    }


    /**
     * @return this as a byte
     */
    public final byte toByte() {
        return value;
    }


    /**
     * @param b to convert
     * @return equivalent ResponseCode
     */
    public static ResponseCode fromByte(byte b) {
        // Resolves the byte through the table of bimap entries in CONVERTER, which pairs each
        // constant with its value.
        return CONVERTER.fromByte(b);
    }


    /**
     * @return response message
     */
    public final String getMessage() {
        return message;
    }


    /**
     * Copies the ASCII encoded textual representation of this response code to
     * a byte buffer.
     *
     * @param buffer to use
     */
    public final void putValueASCII(ByteBuffer buffer) {
        // Writes three bytes for codes 100 to 119 and one byte for codes 1 to 3. ByteBuffer.put
        // throws BufferOverflowException if fewer bytes remain.
        buffer.put(valueBytes);
    }


    /**
     * Indicates if this response code indicates successful connection.
     *
     * @return true if this code indicates success, false otherwise
     */
    public final boolean isSuccess() {
        // DOWNGRADE and REVERSE_CONNECTION_ACCEPTED return false here even though checkSuccess
        // accepts them.
        return type == Type.SUCCESS;
    }


    /**
     * @throws SessionException if the response code indicates failure of the
     *         operation
     */
    public final void checkSuccess() throws SessionException {
        // Passes the plain message, not the description, so the exception text omits the name and
        // number.
        type.checkSuccess(getMessage());
    }


    @Override
    public final String toString() {
        return description;
    }

    /**
     * Types of response code.
     *
     *
     */
    private enum Type {

        SUCCESS {
            @Override
            public void checkSuccess(String message) {
                // Do nothing
            }
        },
        /**
         * Returns normally so the caller can handle a downgrade itself rather than receiving an
         * exception.
         */
        DOWNGRADE_REQUIRED {
            @Override
            public void checkSuccess(String message) {
                // Do nothing
            }
        },
        /**
         * Covers every rejection without a more specific category, for example LICENSE_EXCEEDED or
         * LOOPBACK_DENIED.
         */
        FATAL {
            @Override
            public void checkSuccess(String message) throws SessionException {
                throw new SessionEstablishmentException(message);
            }
        },
        AUTHENTICATION {
            @Override
            public void checkSuccess(String message) throws SessionException {
                throw new AuthenticationException(message);
            }
        },
        /**
         * Currently not used.
         */
        TRANSIENT {
            @Override
            public void checkSuccess(String message) throws SessionException {
                throw new SessionEstablishmentTransientException(message);
            }
        },
        SERVER_INITIALIZING {
            @Override
            public void checkSuccess(String message) throws SessionException {
                throw new ServerInitializingException(message);
            }
        },
        /**
         * Kept apart from SUCCESS so that isSuccess is false for an accepted reverse connection,
         * while checkSuccess still does not throw.
         */
        REVERSE_SUCCESS {
            @Override
            public void checkSuccess(String message) {
                // Do nothing
            }
        };


        /**
         * @param message Response message
         * @throws SessionException if the type indicates an error
         */
        public abstract void checkSuccess(String message) throws SessionException;
    }
}
