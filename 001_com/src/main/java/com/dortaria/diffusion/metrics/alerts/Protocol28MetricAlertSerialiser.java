/*
 * Writes an alert as three strings in a fixed order: name, then specification, then principal.
 * readUnchecked consumes them in that same order, so the two methods must change together.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.client.features.control.InternalMetrics;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandSerialiser(spec = "protocol28-metric-alert", valueType = InternalMetrics.MetricAlert
    .class)
public final class Protocol28MetricAlertSerialiser extends
    AbstractSerialiser<InternalMetrics.MetricAlert> {
    @Override
    public void write(OutputStream out, InternalMetrics.MetricAlert value) throws IOException {
        // The order here is the wire format; swapping two writes would put the values into the
        // wrong fields when they are read.
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSpecification());
        EncodedDataCodec.writeString(out, value.getPrincipal());
    }

    @Override
    protected InternalMetrics.MetricAlert readUnchecked(InputStream in) throws IOException {
        String name = EncodedDataCodec.readString(in);
        String specification = EncodedDataCodec.readString(in);
        String principal = EncodedDataCodec.readString(in);
        // Always builds a MetricAlertImpl, whatever implementation was written.
        return new MetricAlertImpl(name, specification, principal);
    }
}
