/*
 * Holds a constraint on a topic's whole value as an operator, a value type tag and the encoded
 * value bytes. Its id 2 is the key under which both protocol tables register the value constraint
 * serialiser.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint.Operator;
import com.dortaria.diffusion.datatype.Bytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class TopicValueConstraint extends TopicConstraint {

  private final Operator theOperator;

  private final ConstraintValueType theValueType;

  private final Bytes theBytes;

  public TopicValueConstraint(
    Operator operator, ConstraintValueType valueType, Bytes bytes) {
    super((byte) 2);
    theOperator = operator;
    theValueType = valueType;
    theBytes = bytes;
  }

  @Override
  boolean andBlockedFor(Constraint other) {
    // Combining with a no-value or partial JSON constraint is blocked, mirroring PartialJSONImpl.
    // A compound constraint decides for itself given this.
    return other instanceof NoValueConstraint ||
           other instanceof PartialJSONImpl ||
           (other instanceof CompoundConstraint && other.andBlockedFor(this));
  }

  public Operator getOperator() {
    return theOperator;
  }

  public ConstraintValueType getValueType() {
    return theValueType;
  }

  public Bytes getBytes() {
    return theBytes;
  }

  @Override
  public int hashCode() {
    return Objects.hash(theOperator, theValueType, theBytes);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final TopicValueConstraint other = (TopicValueConstraint) o;
    // All three fields must match. Operator and value type are compared with ==, and the bytes
    // with equals.
    return theOperator == other.theOperator &&
           theValueType == other.theValueType &&
           theBytes.equals(other.theBytes);
  }

  @Override
  public String toString() {
    return "Value[Operator=" + theOperator + ", Type=" + theValueType + ", Bytes=" + theBytes + ']';
  }
}
