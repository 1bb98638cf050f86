/*
 * Writes an ErrorReport as its message string and two 32-bit integers, and reads them back in the
 * same order.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ErrorReport}s: the message, then the line and column.
 */
@Immutable
public final class ErrorReportSerialiser extends AbstractSerialiser<ErrorReport> {

    @Override
    public void write(OutputStream out, ErrorReport value) throws IOException {
        EncodedDataCodec.writeString(out, value.getMessage());
        // The line comes before the column, and the reader depends on that order.
        EncodedDataCodec.writeInt32(out, value.getLine());
        EncodedDataCodec.writeInt32(out, value.getColumn());
    }

    @Override
    protected ErrorReport readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the three reads consume the
        // message, the line and the column in the order write produced them.
        return new ErrorReport(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readInt32(in),
            EncodedDataCodec.readInt32(in));
    }
}
