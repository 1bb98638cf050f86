/*
 * Encodes a GatewayClientDetailList as a collection of GatewayClientDetail entries and decodes it
 * back into a new list. Each element goes through one GatewayClientDetailSerialiser held by this
 * instance, so every entry is written and read with the same layout.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link GatewayClientDetailList}.
 *
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-detail-list", valueType = GatewayClientDetailList.class)
public final class GatewayClientDetailListSerialiser extends AbstractSerialiser<GatewayClientDetailList> {

    /**
     * A single element serialiser is created for each list serialiser and reused for every entry
     * in both directions.
     */
    private final GatewayClientDetailSerialiser gatewayClientDetailSerialiser = new GatewayClientDetailSerialiser();

    @Override
    public void write(OutputStream out, GatewayClientDetailList gatewayClientDetailList) throws IOException {
        writeCollection(out, gatewayClientDetailSerialiser, gatewayClientDetailList.getGatewayClientDetails());
    }

    @Override
    protected GatewayClientDetailList readUnchecked(InputStream in) throws IOException {
        return new GatewayClientDetailList(readList(in, gatewayClientDetailSerialiser));
    }
}
