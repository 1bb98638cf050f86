/*
 * Encodes a topic view creation result as an option byte followed by either the view or the list
 * of error reports. It also supplies static view helpers that the list-views serialiser reuses. A
 * view is written as its name, specification and role strings, and is read back into a
 * TopicViewImpl with its roles placed in a set.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * Serialiser for {@link CreateTopicViewResult}. A byte 0 is followed by the view (name,
 * specification, roles); a byte 1 by the list of errors.
 */
@CommandSerialiser(spec = "create-topic-view-result", valueType = CreateTopicViewResult.class)
public final class CreateTopicViewResultSerialiser extends AbstractSerialiser<CreateTopicViewResult> {

    /**
     * Option byte values; readUnchecked throws on any other byte.
     */
    private static final byte SUCCESS = 0;
    private static final byte FAILURE = 1;

    private final ErrorReportSerialiser theErrorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser the error report serialiser
     */
    public CreateTopicViewResultSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        theErrorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(OutputStream out, CreateTopicViewResult value) throws IOException {
        // Success means an empty error list, and the constructors ensure that such a result always
        // has a non-null view to write.
        if (value.isSuccess()) {
            EncodedDataCodec.writeByte(out, SUCCESS);
            writeView(out, value.getView());
        }
        else {
            EncodedDataCodec.writeByte(out, FAILURE);
            writeCollection(out, theErrorReportSerialiser, value.getErrors());
        }
    }

    @Override
    protected CreateTopicViewResult readUnchecked(InputStream in) throws IOException {
        final byte option = EncodedDataCodec.readByte(in);
        if (option == SUCCESS) {
            return new CreateTopicViewResult(readView(in));
        }
        else if (option == FAILURE) {
            // The list read here must be non-empty, since the failure constructor rejects an empty
            // list.
            return new CreateTopicViewResult(readList(in, theErrorReportSerialiser));
        }
        // Any byte other than 0 or 1, for example 2, ends here as an IOException that names the
        // byte.
        throw new IOException("Invalid option byte " + option);
    }

    /**
     * Writes a view as its name, specification and roles.
     */
    static void writeView(OutputStream out, TopicView view) throws IOException {
        EncodedDataCodec.writeString(out, view.getName());
        EncodedDataCodec.writeString(out, view.getSpecification());
        writeStrings(out, view.getRoles());
    }

    /**
     * Reads a view written by {@link #writeView}.
     */
    static TopicView readView(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final String specification = EncodedDataCodec.readString(in);
        // Roles are copied into a HashSet, so duplicate role strings collapse into one and their
        // order is not kept.
        return new TopicViewImpl(name, specification, new HashSet<>(readStrings(in)));
    }
}
