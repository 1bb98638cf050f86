/*
 * Holds the shared encoding for CountOrParserErrors, used by subclasses that only supply an
 * ErrorReportSerialiser. write puts a marker byte first: 1 followed by a 32-bit error count and
 * each report, or 0 followed by the session count. readUnchecked reverses this and rejects any
 * other marker, or a negative error count, with an IOException.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Encoding of {@link CountOrParserErrors}: a byte 0 followed by the count, or a byte 1 followed by
 * the number of errors and each error.
 */
@Immutable
abstract class AbstractCountOrParserErrorsSerialiser extends AbstractSerialiser<CountOrParserErrors> {

    /**
     * Used for each ErrorReport in both directions, so the writer and the reader share one report
     * format.
     */
    private final ErrorReportSerialiser theErrorReportSerialiser;

    AbstractCountOrParserErrorsSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        theErrorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public final void write(OutputStream out, CountOrParserErrors value) throws IOException {
        // Errors take priority and no count is written with them, which loses nothing because the
        // errors constructor of CountOrParserErrors fixes the count at 0.
        if (value.hasErrors()) {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeInt32(out, value.getErrors().size());
            for (ErrorReport report : value.getErrors()) {
                theErrorReportSerialiser.write(out, report);
            }
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 0);
            EncodedDataCodec.writeInt32(out, value.getCount());
        }
    }

    @Override
    protected final CountOrParserErrors readUnchecked(InputStream in) throws IOException {
        final byte option = EncodedDataCodec.readByte(in);
        if (option == 0) {
            return new CountOrParserErrors(EncodedDataCodec.readInt32(in));
        }
        if (option != 1) {
            throw new IOException("Invalid option " + option);
        }
        final int size = EncodedDataCodec.readInt32(in);
        // A negative count is rejected here before it reaches ArrayList, whose constructor throws
        // IllegalArgumentException for a negative capacity.
        if (size < 0) {
            throw new IOException("Invalid error count " + size);
        }
        final List<ErrorReport> errors = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            errors.add(theErrorReportSerialiser.read(in));
        }
        return new CountOrParserErrors(errors);
    }
}
