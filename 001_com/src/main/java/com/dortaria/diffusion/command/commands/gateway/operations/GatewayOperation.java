/*
 * An immutable value pairing an operation's name with its summary, serving as the
 * Gateway.Operation implementation. equals and hashCode both depend on exactly these two fields,
 * and toString renders them in a bracketed form.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Operation provided by a gateway.
 */
@Immutable
public final class GatewayOperation implements Gateway.Operation {
    /**
     * The operation name.
     */
    private final String theName;
    /**
     * The operation summary.
     */
    private final String theSummary;

    /**
     * Constructor.
     *
     * @param name the operation name.
     * @param summary the operation summary.
     */
    public GatewayOperation(
            final String name,
            final String summary) {
        // Values are stored as given, without any checks.
        theName = name;
        theSummary = summary;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return theName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSummary() {
        return theSummary;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayOperation)) {
            return false;
        }
        final GatewayOperation other = (GatewayOperation) o;
        // Both fields are compared by content, so any two GatewayOperation objects with the same
        // name and summary are equal whatever their identity.
        return theName.equals(other.theName) &&
                theSummary.equals(other.theSummary);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping equal operations in the same
        // hash bucket.
        return Objects.hash(theName, theSummary);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Produces text such as Operation [Name=start, Summary=Starts it].
        final StringBuilder sb = new StringBuilder();

        sb.append("Operation [")
            .append("Name=")
            .append(theName)
            .append(", Summary=")
            .append(theSummary)
            .append(']');

        return sb.toString();
    }
}
