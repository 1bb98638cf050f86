package com.dortaria.diffusion.constraints;

/**
 * A simple (non-compound) {@link Constraint} implementation.
 */
abstract class SimpleConstraint extends Constraint {

  /**
   * Constructor.
   *
   * @param id {@link Constraint} identifier.
   */
  SimpleConstraint(final byte id) {
    // The id identifies the constraint kind for serialisation.
    super(id);
  }

}
