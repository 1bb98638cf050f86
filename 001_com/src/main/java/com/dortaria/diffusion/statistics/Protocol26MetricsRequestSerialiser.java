/*
 * Encodes a metrics request onto a stream and decodes it back. The fields go in a fixed order: the
 * filter names, then the pattern text, then the request-type byte, and finally a server name, but
 * only for named-server requests. write and readUnchecked must keep this order in step, because
 * neither side tags its fields. A missing pattern travels as an empty string.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Serialiser for {@link SerializableMetricsRequest} for protocol version 26.
 */
@CommandSerialiser(
    spec = "protocol26-metrics-request",
    valueType = SerializableMetricsRequest.class
)
public final class Protocol26MetricsRequestSerialiser
    extends AbstractSerialiser<SerializableMetricsRequest> {

    @Override
    public void write(
        OutputStream outputStream,
        SerializableMetricsRequest value
    ) throws IOException {

        // The filter names go first; readUnchecked reads them back with readStrings in the same
        // position.
        writeStrings(outputStream, value.getFilters());
        final Pattern pattern = value.getPatternFilter();
        if (pattern == null) {
            // An empty string stands for no pattern, and readUnchecked turns an empty string back
            // into null. A pattern compiled from the empty string therefore also comes back as
            // null.
            EncodedDataCodec.writeString(outputStream, "");
        }
        else {
            EncodedDataCodec.writeString(outputStream, pattern.pattern());
        }
        EncodedDataCodec.writeByte(outputStream, value.requestType().toByte());
        // getServer throws IllegalStateException for any other request type, so it may only be
        // called here. The reader makes the same type check to know whether a server string
        // follows the type byte.
        if (value.requestType() == SerializableMetricsRequest.RequestType.NAMED_SERVER) {
            EncodedDataCodec.writeString(outputStream, value.getServer());
        }
    }

    @Override
    protected SerializableMetricsRequest readUnchecked(InputStream inputStream)
        throws IOException {

        // Copying into a HashSet collapses any duplicate names read from the stream into one
        // entry.
        final Set<String> filters = new HashSet<>(readStrings(inputStream));
        final String pattern = EncodedDataCodec.readString(inputStream);
        final SerializableMetricsRequest.RequestType requestType =
            SerializableMetricsRequest.RequestType.fromByte(
                EncodedDataCodec.readByte(inputStream)
            );
        final String server;
        if (requestType == SerializableMetricsRequest.RequestType.NAMED_SERVER) {
            server = EncodedDataCodec.readString(inputStream);
        }
        else {
            // Other request types carry no server on the wire, and getServer would throw for them
            // anyway.
            server = null;
        }
        final Pattern patternFilter;
        if (pattern.isEmpty()) {
            patternFilter = null;
        }
        else {
            // Pattern.compile throws PatternSyntaxException if the received text is not a valid
            // regular expression.
            patternFilter = Pattern.compile(pattern);
        }
        return new SerializableMetricsRequest(
            filters,
            patternFilter,
            server,
            requestType
        );
    }
}
