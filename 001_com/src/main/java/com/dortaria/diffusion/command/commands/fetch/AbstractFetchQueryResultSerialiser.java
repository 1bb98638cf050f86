/*
 * Encodes and decodes fetch query results as a list of property maps, then a list of topic
 * results, then a more-results flag. Topic results go through the serialiser given at
 * construction, held in the one final field. On write, the property maps come either from
 * materialised maps or from pre-encoded byte blocks, whichever the result carries. On read they
 * are always decoded into maps, so a decoded result carries no serialised properties.
 */
package com.dortaria.diffusion.command.commands.fetch;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readBoolean;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeBoolean;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeInt32;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link FetchQueryResult} wire format for
 * fetch responses.
 *
 */
@Immutable
/* package */ abstract class AbstractFetchQueryResultSerialiser extends AbstractSerialiser<FetchQueryResult> {

    private final Serialiser<FetchTopicResult> topicResultSerialiser;

    /**
     * Constructor.
     *
     * @param topicResultSerialiser Serialiser to use
     */
    /* package */ AbstractFetchQueryResultSerialiser(Serialiser<FetchTopicResult> topicResultSerialiser) {
        this.topicResultSerialiser = topicResultSerialiser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void write(OutputStream out, FetchQueryResult result) throws IOException {
        List<IBytes> serialisedProperties = result.serialisedProperties();
        // An empty serialised list selects the map form, so a server result holding zero
        // serialised maps writes its empty properties list here.
        if (serialisedProperties.isEmpty()) {
            writeCollection(out, AbstractSerialiser::writeStringMap, result.properties());
        } else {
            // Pre-encoded maps are written as a 32-bit count followed by each block's raw bytes
            // with no framing of their own. readUnchecked decodes them with readStringMap, just
            // like the map form.
            writeInt32(out, serialisedProperties.size());
            for (IBytes properties : serialisedProperties) {
                out.write(properties.toByteArrayInternal());
            }
        }
        writeCollection(out, topicResultSerialiser::write, result.results());
        writeBoolean(out, result.hasMore());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final FetchQueryResult readUnchecked(InputStream in) throws IOException {
        List<Map<String, String>> properties = readList(in, AbstractSerialiser::readStringMap);
        List<FetchTopicResult> results = readList(in, topicResultSerialiser::read);
        boolean hasMore = readBoolean(in);
        return new FetchQueryResult(properties, results, hasMore);
    }
}
