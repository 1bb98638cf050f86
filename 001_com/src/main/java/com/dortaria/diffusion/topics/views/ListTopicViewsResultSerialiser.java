/*
 * Encodes the list of topic views as a collection whose elements use the same view layout as a
 * successful creation result. It does this by passing the static writeView and readView helpers as
 * element functions.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link ListTopicViewsResult}: a count followed by each view.
 */
@CommandSerialiser(spec = "list-topic-views-result", valueType = ListTopicViewsResult.class)
public final class ListTopicViewsResultSerialiser extends AbstractSerialiser<ListTopicViewsResult> {

    @Override
    public void write(OutputStream out, ListTopicViewsResult value) throws IOException {
        writeCollection(out, CreateTopicViewResultSerialiser::writeView, value.getViews());
    }

    @Override
    protected ListTopicViewsResult readUnchecked(InputStream in) throws IOException {
        // Each view is read back as a TopicViewImpl whose roles sit in a set.
        return new ListTopicViewsResult(readList(in, CreateTopicViewResultSerialiser::readView));
    }
}
