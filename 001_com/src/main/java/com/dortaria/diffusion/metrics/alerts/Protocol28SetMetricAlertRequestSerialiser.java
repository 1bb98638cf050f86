/*
 * Encodes a set-alert request as two strings, the name then the specification, and reads them back
 * in that order.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandSerialiser(spec = "protocol28-set-metric-alert-request", valueType = SetMetricAlertRequest.class)
public final class Protocol28SetMetricAlertRequestSerialiser extends AbstractSerialiser<SetMetricAlertRequest> {
    @Override
    public void write(OutputStream out, SetMetricAlertRequest value) throws IOException {
        // The order must match readUnchecked below, or the fields swap on decode.
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSpecification());
    }

    @Override
    protected SetMetricAlertRequest readUnchecked(InputStream in) throws IOException {
        String name = EncodedDataCodec.readString(in);
        String specification = EncodedDataCodec.readString(in);
        // A new request is built from the two decoded strings.
        return new SetMetricAlertRequest(name, specification);
    }
}
