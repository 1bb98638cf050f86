/*
 * Encodes a SetMetricAlertResult as nothing more than its list of error reports, each handled by
 * the injected ErrorReportSerialiser. No separate success flag is written, because isSuccess is
 * derived from whether that list is empty.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

@CommandSerialiser(spec = "protocol28-set-metric-alert-result", valueType = SetMetricAlertResult.class)
public final class Protocol28SetMetricAlertResultSerialiser extends
    AbstractSerialiser<SetMetricAlertResult> {
    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor
     *
     * @param errorReportSerialiser serialiser for the error reports
     */
    public Protocol28SetMetricAlertResultSerialiser(
        ErrorReportSerialiser errorReportSerialiser) {
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(OutputStream out, SetMetricAlertResult value) throws IOException {
        // An empty collection is what marks a successful result on the wire.
        writeCollection(out, errorReportSerialiser, value.getErrors());
    }

    @Override
    protected SetMetricAlertResult readUnchecked(InputStream in) throws IOException {
        List<ErrorReport> errors = readList(in, errorReportSerialiser);
        // The constructor copies the decoded list.
        return new SetMetricAlertResult(errors);
    }
}
