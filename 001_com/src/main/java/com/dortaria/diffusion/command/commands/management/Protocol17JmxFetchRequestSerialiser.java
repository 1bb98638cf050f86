/*
 * Converts a JMX fetch request to and from a byte stream for the protocol 17 spec. write sends the
 * object name as an encoded string, then the attribute names as a string list. readUnchecked reads
 * the two fields back in the same order and builds a new request from them. The two methods must
 * keep the same order, or every field after the first is misread.
 */
package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link JmxFetchRequest}. Writes objectName, attributes, in that order.
 */
@Immutable
@CommandSerialiser(spec = "protocol17-jmx-fetch-request", valueType = JmxFetchRequest.class)
public final class Protocol17JmxFetchRequestSerialiser extends AbstractSerialiser<JmxFetchRequest> {


    /**
     * Constructor.
     */
    public Protocol17JmxFetchRequestSerialiser() {
    }

    @Override
    public void write(OutputStream out, JmxFetchRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getObjectName());
        // The attribute list follows the object name directly, with no tag or length between them,
        // so the reader finds each field by its position alone.
        SerialisationUtils.writeStrings(out, value.getAttributes());
    }

    @Override
    protected JmxFetchRequest readUnchecked(InputStream in) throws IOException {
        final String objectName = EncodedDataCodec.readString(in);
        final List<String> attributes = SerialisationUtils.readStrings(in);
        return new JmxFetchRequest(objectName, attributes);
    }
}
