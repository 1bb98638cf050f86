/*
 * Encodes a remote server for protocol 23 with the same layout as protocol 18: name, URL,
 * principal, and a connection option map with byte keys and string values. It then appends the
 * missing topic notification filter as a string. Reading rebuilds a SECONDARY_INITIATOR server,
 * since the type is not on the wire. A null filter and an empty filter both travel as an empty
 * string and both read back as null.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The serialiser/deserialiser of {@link RemoteServers.RemoteServer} values used by protocol v23.
 * <P>
 * A missing topic notification filter is written as an empty string.
 */
@CommandSerialiser(
    spec = "protocol23-remote-server",
    valueType = RemoteServers.RemoteServer.class
)
public final class Protocol23RemoteServerSerialiser extends AbstractRemoteServerSerialiser {

    @Override
    public void write(OutputStream out, RemoteServers.RemoteServer value) throws IOException {
        // Only RemoteServerImpl values can be written; any other implementation throws
        // ClassCastException.
        final RemoteServerImpl remoteServerImpl = (RemoteServerImpl) value;

        EncodedDataCodec.writeString(out, remoteServerImpl.getName());
        EncodedDataCodec.writeString(out, remoteServerImpl.getUrl());
        EncodedDataCodec.writeString(out, remoteServerImpl.getPrincipal());
        writeMap(
            out,
            (o, v) -> EncodedDataCodec.writeByte(out, RemoteServerConnectionOptionConverter.toByte(v)),
            (o, v) -> EncodedDataCodec.writeString(out, v),
            remoteServerImpl.getConnectionOptions()
        );

        // The filter is always written, so readers can always consume a string here; null becomes
        // an empty string, and any other value, such as "a/b", is written as is.
        String filter = remoteServerImpl.getMissingTopicNotificationFilter();
        if (filter == null) {
            EncodedDataCodec.writeString(out, "");
        } else {
            EncodedDataCodec.writeString(out, filter);
        }
    }

    @Override
    protected RemoteServers.RemoteServer readUnchecked(InputStream in) throws IOException {
        // Fields are read into locals in wire order before the factory call, keeping the stream
        // order explicit.
        String name = EncodedDataCodec.readString(in);
        String url = EncodedDataCodec.readString(in);
        String principal = EncodedDataCodec.readString(in);
        Map<RemoteServers.RemoteServer.ConnectionOption, String> options =
            readMap(
                in,
                i -> RemoteServerConnectionOptionConverter.fromByte(EncodedDataCodec.readByte(in)),
                i -> EncodedDataCodec.readString(in)
            );

        // The filter is the last field; an empty string is turned back into null below.
        String mtnFilter = EncodedDataCodec.readString(in);
        // The type is fixed here because the encoding carries no type field.
        return RemoteServerImpl.createSecondary(
            RemoteServers.RemoteServer.Type.SECONDARY_INITIATOR,
            name,
            url,
            principal,
            options,
            mtnFilter.isEmpty() ? null : mtnFilter
        );
    }
}
