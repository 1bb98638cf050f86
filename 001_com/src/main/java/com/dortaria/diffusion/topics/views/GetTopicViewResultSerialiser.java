/*
 * Converts a GetTopicViewResult to and from bytes. A leading option byte says whether a view
 * follows. If one does, the view's name, specification and roles follow in that order.
 * readUnchecked reads fields back in exactly the order write emits them, so a change to one needs
 * the same change to the other.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Serialiser for {@link GetTopicViewResult}.
 */
@CommandSerialiser(spec = "get-topic-view-result", valueType = GetTopicViewResult.class)
public final class GetTopicViewResultSerialiser extends AbstractSerialiser<GetTopicViewResult> {

    @Override
    protected GetTopicViewResult readUnchecked(InputStream in) throws IOException {
        final byte option = EncodedDataCodec.readByte(in);

        // Option 1 means a view follows, and 0 maps to the shared NO_SUCH_VIEW instance.
        if (option == 1) {
            return new GetTopicViewResult(readView(in));
        } else if (option == 0) {
            return GetTopicViewResult.NO_SUCH_VIEW;
        }

        // Any other option byte, for example 2, is rejected with an IOException and no result is
        // built.
        throw new IOException("Invalid option byte " + option);
    }

    private TopicView readView(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final String specification = EncodedDataCodec.readString(in);
        // Roles are copied into a HashSet, so duplicate role strings read from the stream collapse
        // to one and their order is not kept.
        final Set<String> roles = new HashSet<>(readStrings(in));

        return new TopicViewImpl(name, specification, roles);
    }

    @Override
    public void write(OutputStream out, GetTopicViewResult value) throws IOException {
        // This is an identity check, so only the NO_SUCH_VIEW constant itself is written as byte
        // 0. Because readUnchecked returns that same constant for byte 0, a round trip keeps the
        // no-view case identical.
        if (value == GetTopicViewResult.NO_SUCH_VIEW) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            final TopicView view = value.getView();
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, view.getName());
            EncodedDataCodec.writeString(out, view.getSpecification());
            writeStrings(out, view.getRoles());
        }
    }

}
