/*
 * Encodes a remote server for protocol 18 as name, URL, principal and a connection option map.
 * Each option key is a single byte from RemoteServerConnectionOptionConverter and each value is a
 * string. Neither the server type nor a missing topic notification filter is written, so every
 * decoded server is a SECONDARY_INITIATOR with a null filter.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The serialiser/deserialiser of {@link RemoteServers.RemoteServer} values used by protocol v18.
 */
@CommandSerialiser(
    spec = "protocol18-remote-server",
    valueType = RemoteServers.RemoteServer.class
)
public final class Protocol18RemoteServerSerialiser extends AbstractRemoteServerSerialiser {

    @Override
    public void write(OutputStream out, RemoteServers.RemoteServer value) throws IOException {
        // Only RemoteServerImpl values can be written; any other implementation throws
        // ClassCastException.
        final RemoteServerImpl remoteServerImpl = (RemoteServerImpl) value;

        EncodedDataCodec.writeString(out, remoteServerImpl.getName());
        EncodedDataCodec.writeString(out, remoteServerImpl.getUrl());
        EncodedDataCodec.writeString(out, remoteServerImpl.getPrincipal());
        // Keys go through RemoteServerConnectionOptionConverter.toByte, which fromByte reverses
        // when reading.
        writeMap(
            out,
            (o, v) -> EncodedDataCodec.writeByte(out, RemoteServerConnectionOptionConverter.toByte(v)),
            (o, v) -> EncodedDataCodec.writeString(out, v),
            remoteServerImpl.getConnectionOptions()
        );
    }

    @Override
    protected RemoteServers.RemoteServer readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the three readString calls take the name, URL
        // and principal in wire order, and the map is read after them.
        return RemoteServerImpl.createSecondary(
            RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR,
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in),
            readMap(
                in,
                i -> RemoteServerConnectionOptionConverter.fromByte(EncodedDataCodec.readByte(in)),
                i -> EncodedDataCodec.readString(in)
            ),
            null
        );
    }
}
