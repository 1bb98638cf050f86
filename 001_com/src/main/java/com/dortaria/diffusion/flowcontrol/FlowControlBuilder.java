package com.dortaria.diffusion.flowcontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Builds {@link FlowControl}. Builders are immutable: {@link #with} returns a new builder.
 */
@Immutable
public final class FlowControlBuilder {

    private final QuadraticBackOffCalculator backOff;
    private final List<FlowMeasurement> measurements;

    /**
     * Constructor for a builder with the default back-off and no measurements.
     */
    public FlowControlBuilder() {
        this(new QuadraticBackOffCalculator());
    }

    /**
     * Constructor for a builder with no measurements.
     *
     * @param backOff the back-off calculator
     */
    public FlowControlBuilder(QuadraticBackOffCalculator backOff) {
        // The empty list is immutable. with always copies it before adding.
        this(backOff, Collections.emptyList());
    }

    private FlowControlBuilder(QuadraticBackOffCalculator backOff, List<FlowMeasurement> measurements) {
        this.backOff = backOff;
        this.measurements = measurements;
    }

    /**
     * @param measurement a measurement to add
     * @return a builder with the measurements of this one and {@code measurement}
     */
    public FlowControlBuilder with(FlowMeasurement measurement) {
        // Copying on each add leaves earlier builders unchanged, so a shared base builder can be
        // extended in different ways.
        final List<FlowMeasurement> added = new ArrayList<>(measurements);
        added.add(measurement);
        // The list is unmodifiable because FlowControl holds it directly without copying.
        return new FlowControlBuilder(backOff, Collections.unmodifiableList(added));
    }

    /**
     * @return flow control using the measurements of this builder
     */
    public FlowControl build() {
        return new FlowControl(measurements, backOff);
    }
}
