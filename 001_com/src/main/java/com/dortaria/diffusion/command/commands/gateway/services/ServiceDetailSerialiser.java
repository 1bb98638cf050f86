/*
 * Encodes a service detail as its ServiceId, through the injected ID serialiser, followed by two
 * optional strings: the description, then the configuration. Each optional string is preceded by a
 * presence byte so that null survives the round trip. write and readUnchecked must keep the same
 * order because the stream carries no field names.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeString;

import com.dortaria.diffusion.gateway.Gateway.ServiceDetail;
import com.dortaria.diffusion.gateway.Gateway.ServiceId;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ServiceDetail}s.
 *
 */
@Immutable
public final class ServiceDetailSerialiser extends AbstractSerialiser<ServiceDetail> {

    private final ServiceIdSerialiser theIdSerialiser;

    /**
     * Constructor.
     *
     * @param idSerialiser the {@link ServiceId} serialiser
     */
    public ServiceDetailSerialiser(ServiceIdSerialiser idSerialiser) {
        theIdSerialiser = idSerialiser;

    }

    @Override
    public void write(OutputStream out, ServiceDetail detail) throws IOException {
        theIdSerialiser.write(out, detail.getId());

        String description = detail.getDescription();
        // A null description is written as a single 0 byte with no string. Otherwise a 1 byte is
        // followed by the string.
        if (description == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeString(out, description);
        }

        // The configuration uses the same presence-byte scheme and comes only after the
        // description.
        String configuration = detail.getConfiguration();
        if (configuration == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeString(out, configuration);
        }
    }

    @Override
    protected ServiceDetail readUnchecked(InputStream in) throws IOException {
        ServiceId serviceId = theIdSerialiser.read(in);

        String description;
        byte descriptionOption = EncodedDataCodec.readByte(in);
        // A 0 byte gives null; any other byte value, not only 1, is taken to mean a string
        // follows.
        if (descriptionOption == (byte) 0) {
            description = null;
        }
        else {
            description = readString(in);
        }

        String configuration;
        byte configurationOption = EncodedDataCodec.readByte(in);
        // Read after the description, so the bytes line up with the order write used.
        if (configurationOption == (byte) 0) {
            configuration = null;
        }
        else {
            configuration = readString(in);
        }

        return new GatewayServiceDetail(serviceId, description, configuration);
    }

}
