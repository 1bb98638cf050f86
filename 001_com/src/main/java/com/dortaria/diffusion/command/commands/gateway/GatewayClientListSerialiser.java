/*
 * Encodes a GatewayClientList as a collection of client keys. Each key is written by the injected
 * GatewayClientKeySerialiser through the inherited writeCollection helper, and the list is rebuilt
 * with the matching readList.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayClientList}: a collection of client keys.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-list", valueType = GatewayClientList.class)
public final class GatewayClientListSerialiser extends AbstractSerialiser<GatewayClientList> {

    private final GatewayClientKeySerialiser theKeySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser serialiser for the client keys
     */
    public GatewayClientListSerialiser(GatewayClientKeySerialiser keySerialiser) {
        theKeySerialiser = keySerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClientList value) throws IOException {
        writeCollection(out, theKeySerialiser, value.getClients());
    }

    @Override
    protected GatewayClientList readUnchecked(InputStream in) throws IOException {
        // The GatewayClientList constructor copies the list from readList into a new unmodifiable
        // list, so the decoded value shares no list with the reader.
        return new GatewayClientList(readList(in, theKeySerialiser));
    }
}
