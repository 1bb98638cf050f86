/*
 * Encodes a ListMetricAlertsResult as a collection of alerts, each written by the injected alert
 * serialiser, and reads one back the same way. The alerts keep their list order in both
 * directions.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandSerialiser(spec = "protocol28-list-metric-alerts-result", valueType = ListMetricAlertsResult.class)
public class Protocol28ListMetricAlertsResultSerialiser extends
    AbstractSerialiser<ListMetricAlertsResult> {
    private final Protocol28MetricAlertSerialiser metricAlertSerialiser;

    /**
     * Constructor
     *
     * @param metricAlertSerialiser serialiser for the individual alerts
     */
    public Protocol28ListMetricAlertsResultSerialiser(
        Protocol28MetricAlertSerialiser metricAlertSerialiser) {
        this.metricAlertSerialiser = metricAlertSerialiser;
    }

    @Override
    public void write(OutputStream out, ListMetricAlertsResult value) throws IOException {
        // Writes each element of the read-only view, in list order.
        writeCollection(out, metricAlertSerialiser, value.getAlerts());
    }

    @Override
    protected ListMetricAlertsResult readUnchecked(InputStream in) throws IOException {

        // Each element is decoded by the alert serialiser as a MetricAlertImpl, and the
        // constructor then copies the list again.
        return new ListMetricAlertsResult(readList(in, metricAlertSerialiser));
    }
}
