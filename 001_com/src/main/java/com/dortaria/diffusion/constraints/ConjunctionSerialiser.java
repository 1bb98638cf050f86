/*
 * Writes a conjunction as a flat collection of its leaf constraints and reads such a collection
 * back into a tree of conjunctions. Each element is handled by the general update-constraint
 * serialiser. Writing flattens any depth of nesting, so the wire form does not keep the tree
 * shape. Reading rebuilds one fixed shape from the list instead.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Conjunction} constraints.
 *
 */
@Immutable
final class ConjunctionSerialiser extends AbstractSerialiser<Conjunction> {

    /**
     * Used for every element in both directions, so each element carries its own type id.
     */
    private final AbstractUpdateConstraintSerialiser constraintSerialiser;

    /**
     * Constructor.
     *
     * @param constraintSerialiser
     *            serialiser for {@link UpdateConstraint}s.
     */
    ConjunctionSerialiser(final AbstractUpdateConstraintSerialiser constraintSerialiser) {
        this.constraintSerialiser = constraintSerialiser;
    }

    @Override
    public void write(final OutputStream out, final Conjunction conjunction) throws IOException {
        final List<UpdateConstraint> constraintList = new ArrayList<>();
        expand(conjunction, constraintList);
        writeCollection(out, constraintSerialiser, constraintList);
    }

    /**
     * Walks depth-first, left before right, so leaf order is kept: ((A and B) and C) gives [A, B,
     * C]. A disjunction anywhere inside the conjunction makes the whole write fail.
     */
    private static void expand(final UpdateConstraint constraint, final List<UpdateConstraint> constraintList)
            throws IOException {
        if (constraint instanceof Conjunction) {
            final Conjunction conjunction = (Conjunction) constraint;
            expand(conjunction.getLeft(), constraintList);
            expand(conjunction.getRight(), constraintList);
        } else if (constraint instanceof Disjunction) {
            throw new IOException("Disjunction not supported");
        } else {
            constraintList.add(constraint);
        }
    }

    @Override
    protected Conjunction readUnchecked(final InputStream in) throws IOException {
        final List<UpdateConstraint> constraints = readCollection(in, ArrayList::new, constraintSerialiser);
        // Fewer than two elements cannot form a conjunction, and the cast below would fail on a
        // single leaf.
        if (constraints.size() < 2) {
            throw new IOException("At least two constraints are required to create a nested conjunction.");
        }
        return (Conjunction) createNestedConjunction(constraints);
    }

    /**
     * Pairs the first two elements and recurses on the rest, and a single leftover element is
     * returned as itself. For example, [A, B, C, D, E] becomes (A and B) and ((C and D) and E).
     * The constructor is called directly, so the andBlockedFor checks of Constraint.and are not
     * applied.
     */
    private static UpdateConstraint createNestedConjunction(final List<UpdateConstraint> constraints) {
        if (constraints.size() == 2) {
            return new Conjunction(constraints.get(0), constraints.get(1));
        } else if (constraints.size() > 2) {
            final UpdateConstraint firstConstraint = constraints.get(0);
            final UpdateConstraint secondConstraint = constraints.get(1);
            final List<UpdateConstraint> remainingConstraints = constraints.subList(2, constraints.size());
            final UpdateConstraint nestedConjunction = createNestedConjunction(remainingConstraints);
            return new Conjunction(new Conjunction(firstConstraint, secondConstraint), nestedConjunction);
        } else {
            return constraints.get(0);
        }
    }
}
