/*
 * Writes and reads an ErrorReportList by handing each element to one shared ErrorReportSerialiser
 * through the collection helpers of AbstractSerialiser.
 */
package com.dortaria.diffusion.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ErrorReportList}s: a count followed by each report.
 */
@Immutable
public final class ErrorReportListSerialiser extends AbstractSerialiser<ErrorReportList> {

    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser serialises each report
     */
    public ErrorReportListSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(OutputStream out, ErrorReportList value) throws IOException {
        writeCollection(out, errorReportSerialiser, value.getErrors());
    }

    @Override
    protected ErrorReportList readUnchecked(InputStream in) throws IOException {
        // The ErrorReportList constructor copies the list it is given and turns an empty one into
        // the shared empty list. So a decoded list with no reports equals ErrorReportList.SUCCESS.
        return new ErrorReportList(readList(in, errorReportSerialiser));
    }
}
