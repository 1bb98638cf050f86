package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Detail describing a specific gateway operation.
 */
@Immutable
public final class GatewayOperationDetail implements Gateway.OperationDetail {
    /**
     * The description for the operation.
     */
    private final String theDescription;
    /**
     * The input schema for the operation (optional).
     */
    private final String theInputSchema;
    /**
     * The output schema for the operation (optional).
     */
    private final String theOutputSchema;

    /**
     * Constructor.
     *
     * @param description the description for the operation.
     * @param inputSchema the input schema for the operation (optional).
     * @param outputSchema the output schema for the operation (optional).
     */
    public GatewayOperationDetail(
            final String description,
            final String inputSchema,
            final String outputSchema) {
        // The description must be non-null because equals dereferences it; the two schemas may be
        // null.
        theDescription = description;
        theInputSchema = inputSchema;
        theOutputSchema = outputSchema;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return theDescription;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInputSchema() {
        return theInputSchema;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOutputSchema() {
        return theOutputSchema;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayOperationDetail)) {
            return false;
        }
        final GatewayOperationDetail other = (GatewayOperationDetail) o;
        // Objects.equals is used for the schemas because they are optional and may be null, while
        // the description is required.
        return theDescription.equals(other.theDescription) &&
                Objects.equals(theInputSchema, other.theInputSchema) &&
                Objects.equals(theOutputSchema, other.theOutputSchema);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                theDescription,
                theInputSchema,
                theOutputSchema);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("OperationDetail [")
                .append("Description=")
                .append(theDescription)
                .append(", InputSchema=")
                .append(theInputSchema)
                .append(", OutputSchema=")
                .append(theOutputSchema)
                .append(']');

        return sb.toString();
    }
}
