package com.dortaria.diffusion.constraints;

/**
 * A {@link Constraint} that can be satisfied by topic information.
 *
 */
abstract class TopicConstraint extends SimpleConstraint {

  /**
   * Constructor.
   * @param id {@link Constraint} identifier.
   */
  TopicConstraint(final byte id) {
    // The id is passed up unchanged to select the serialiser.
    super(id);
  }

}
