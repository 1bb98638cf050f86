/*
 * Encodes and decodes a remote server for protocol 25 as a flat sequence of fields: a type byte,
 * the name, the URL list, the principal, a map of option bytes to strings, then the missing-topic
 * notification filter and the connector. write emits these fields and readUnchecked reads them
 * back in the same order, so the two methods must change together or the stream loses its place.
 * An absent filter or connector travels as an empty string.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.ConnectionOption;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Serialiser for {@link RemoteServer} instances for protocol version 25
 */
@CommandSerialiser(
    spec = "protocol25-remote-server",
    valueType = RemoteServer.class)
public final class Protocol25RemoteServerSerialiser extends AbstractRemoteServerSerialiser {

    @Override
    public void write(OutputStream out, RemoteServer value) throws IOException {
        // Only RemoteServerImpl values can be written; any other RemoteServer implementation fails
        // this cast with a ClassCastException.
        final RemoteServerImpl remoteServer = (RemoteServerImpl) value;

        EncodedDataCodec.writeByte(out, RemoteServerTypeConvertor.toByte(remoteServer.getType()));
        EncodedDataCodec.writeString(out, remoteServer.getName());

        writeStrings(out, remoteServer.getUrls());

        EncodedDataCodec.writeString(out, remoteServer.getPrincipal());
        // Each option key is written as its converter byte and each value as a string, through the
        // shared map helper.
        writeMap(out, (k, o) -> EncodedDataCodec.writeByte(out, RemoteServerConnectionOptionConverter.toByte(o)),
            (s, os) -> EncodedDataCodec.writeString(out, os), remoteServer.getConnectionOptions());

        String missingTopicNotificationFilter = remoteServer.getMissingTopicNotificationFilter();
        // A null filter is sent as an empty string because this field is written as a string in
        // both branches; readUnchecked turns an empty string back into null.
        if (missingTopicNotificationFilter == null) {
            EncodedDataCodec.writeString(out, "");
        } else {
            EncodedDataCodec.writeString(out, missingTopicNotificationFilter);
        }

        String connector = remoteServer.getConnector();
        if (connector == null) {
            EncodedDataCodec.writeString(out, "");
        } else {
            EncodedDataCodec.writeString(out, connector);
        }
    }


    @Override
    protected RemoteServer readUnchecked(InputStream inputStream) throws IOException {
        Type type = RemoteServerTypeConvertor.fromByte(EncodedDataCodec.readByte(inputStream));
        String name = EncodedDataCodec.readString(inputStream);

        List<String> urls = readStrings(inputStream);

        String principal = EncodedDataCodec.readString(inputStream);

        Map<ConnectionOption, String> connectionOptions = readMap(inputStream,
            is -> RemoteServerConnectionOptionConverter.fromByte(EncodedDataCodec.readByte(is)),
            EncodedDataCodec::readString);

        String missingTopicNotificationFilter = EncodedDataCodec.readString(inputStream);

        String connector = EncodedDataCodec.readString(inputStream);

        // An empty filter or connector becomes null, so a value that was an empty string before
        // writing also comes back as null.
        return new RemoteServerImpl(type,
            name,
            urls,
            principal,
            connectionOptions,
            missingTopicNotificationFilter.isEmpty() ? null : missingTopicNotificationFilter,
            connector.isEmpty() ? null : connector);
    }

}
