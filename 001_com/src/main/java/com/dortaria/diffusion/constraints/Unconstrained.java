package com.dortaria.diffusion.constraints;

import net.jcip.annotations.Immutable;

/**
 * This class indicates that there is no constraint.
 */
@Immutable
public final class Unconstrained extends Constraint {

  /**
   * Single shared instance; the private constructor prevents any other, so get always returns the
   * same object.
   */
  private static final Unconstrained INSTANCE = new Unconstrained();

  private Unconstrained() {
    super((byte) 0);
  }

  @Override
  public String toString() {
    return "Unconstrained";
  }

  /**
   * @return the {@link Unconstrained} instance
   */
  public static Unconstrained get() {
    return INSTANCE;
  }

}
