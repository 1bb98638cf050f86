/*
 * Pairs two update constraints as a logical 'or' under the DISJUNCTION id. The package-private
 * constructor means instances are made within this package, for example by Constraint.or.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import net.jcip.annotations.Immutable;

/**
 * Disjunction constraint.
 *
 */
@Immutable
public final class Disjunction extends CompoundConstraint {

    Disjunction(UpdateConstraint left, UpdateConstraint right) {
        super(Constraint.DISJUNCTION, left, right);
    }
}
