/*
 * Encodes and decodes a single topic result as path, topic type code byte, optional value and
 * properties index. Size information is not part of this format, so readUnchecked attaches
 * NO_TOPIC_SIZE_INFO to every decoded result. Each field is read by its own package-private final
 * helper, so subclasses cannot change how a field is decoded and code in the package can call the
 * helpers one at a time.
 */
package com.dortaria.diffusion.command.commands.fetch;

import static com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE;
import static com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO;
import static com.dortaria.diffusion.io.bytes.IBytes.toIBytes;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByteArray;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt32;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByteArray;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeInt32;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeString;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * the standard {@link FetchTopicResult} wire format for fetch requests.
 *
 */
@Immutable
@CommandSerialiser(spec = "fetch-topic-result", valueType = FetchTopicResult.class)
public class FetchTopicResultSerialiser extends AbstractSerialiser<FetchTopicResult> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(OutputStream out, FetchTopicResult result) throws IOException {
        writeString(out, result.path());
        // The type is written as a single byte code. On read, an unrecognised code becomes
        // UNKNOWN_TOPIC_TYPE.
        writeByte(out, TOPIC_TYPES_WITH_UNKNOWN_CODE.converter().toByte(result.type()));
        IBytes value = result.value();
        // A presence byte separates no value (0) from a value, so a null value and an empty byte
        // array encode differently and both survive a round trip.
        if (value == null) {
            writeByte(out, (byte) 0);
        } else {
            writeByte(out, (byte) 1);
            writeByteArray(out, value.toByteArrayInternal());
        }
        writeInt32(out, result.propertiesIndex());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected FetchTopicResult readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the helpers consume the fields in the order
        // write emits them.
        return new FetchTopicResult(
            readPath(in),
            readType(in),
            readValue(in),
            readPropertiesIndex(in),
            NO_TOPIC_SIZE_INFO);
    }

    /* package */ final String readPath(InputStream in) throws IOException {
        return readString(in);
    }

    /* package */ final TopicType readType(InputStream in) throws IOException {
        return TOPIC_TYPES_WITH_UNKNOWN_CODE.converter().fromByte(readByte(in), TopicType.UNKNOWN_TOPIC_TYPE);
    }

    /* package */ final IBytes readValue(InputStream in) throws IOException {
        IBytes value;
        byte valueOption = readByte(in);
        // Only 0 means absent; any non-zero byte is followed by the value's byte array.
        if (valueOption == 0) {
            value = null;
        } else {
            value = toIBytes(readByteArray(in));
        }
        return value;
    }

    /* package */ final int readPropertiesIndex(InputStream in) throws IOException {
        return readInt32(in);
    }
}
