/*
 * Encodes a list-remote-servers result as one collection of remote servers, each in the format of
 * the protocol-specific server serialiser that the subclass supplies.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The serialiser/deserialiser of {@link ListRemoteServersResult} values.
 *
 */
abstract class AbstractListRemoteServersResultSerialiser extends AbstractSerialiser<ListRemoteServersResult> {

    private final AbstractRemoteServerSerialiser theRemoteServerSerialiser;

    AbstractListRemoteServersResultSerialiser(AbstractRemoteServerSerialiser theRemoteServerSerialiser) {
        this.theRemoteServerSerialiser = theRemoteServerSerialiser;
    }

    @Override
    public final void write(OutputStream stream, ListRemoteServersResult value) throws IOException {
        writeCollection(
            stream,
            theRemoteServerSerialiser,
            value.getServers()
        );
    }

    @Override
    protected final ListRemoteServersResult readUnchecked(InputStream stream) throws IOException {
        // readList reads the entries in the order writeCollection wrote them.
        return new ListRemoteServersResult(readList(stream, theRemoteServerSerialiser));
    }
}
