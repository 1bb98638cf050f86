/*
 * Builds an immutable update constraint on JSON content, keyed by JSON pointer. It holds a map
 * from each pointer that must match to its condition (operator, value type, encoded value), and a
 * set of pointers whose values must be absent. Each with or without call copies both collections,
 * applies one change and returns a new instance, leaving this one unchanged. A with or without
 * call also takes the pointer out of the other collection, so the later call for a pointer wins.
 */
package com.dortaria.diffusion.constraints;

import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateConstraint.Operator;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class PartialJSONImpl extends TopicConstraint
    implements UpdateConstraint.PartialJSON {

  /**
   * Single-byte encoded values used as the value bytes for null and for the two booleans, so those
   * values need no data type lookup.
   */
  static final Bytes CBOR_NULL = ArrayIBytes.toArrayIBytes(new byte[] {(byte) 0xF6});

  static final Bytes CBOR_TRUE = ArrayIBytes.toArrayIBytes(new byte[] {(byte) 0xF5});

  static final Bytes CBOR_FALSE = ArrayIBytes.toArrayIBytes(new byte[] {(byte) 0xF4});

  /**
   * Finds the data type that encodes a number or string value in with. It is passed unchanged to
   * each new instance and plays no part in equality.
   */
  private final DataTypes dataTypes;

  /**
   * Stored as given by the constructor and never changed here; with and without build copies
   * instead.
   */
  private final Map<JSONPointer, JSONCondition> withValues;

  private final Set<JSONPointer> withoutValues;

  /**
   * Creates a PartialJSON with no conditions.
   */
  public PartialJSONImpl(DataTypes dataTypes) {
    this(dataTypes, new HashMap<>(), new HashSet<>());
  }

  public PartialJSONImpl(
    DataTypes dataTypes, Map<JSONPointer, JSONCondition> withValues, Set<JSONPointer> withoutValues) {
    // Identifier 6 is the key under which both protocol update-constraint tables register the
    // partial JSON serialiser.
    super((byte) 6);
    this.dataTypes = dataTypes;
    this.withValues = withValues;
    this.withoutValues = withoutValues;
  }

  @Override
  boolean andBlockedFor(Constraint other) {
    // Combining with a no-value or whole-value constraint is blocked, and a compound constraint
    // decides for itself given this. TopicValueConstraint blocks PartialJSONImpl the same way, so
    // the rule holds in both directions.
    return other instanceof NoValueConstraint ||
           other instanceof TopicValueConstraint ||
               (other instanceof CompoundConstraint && other.andBlockedFor(this));
  }

  /**
   * Returns a map from the JSON pointers that were added as a
   * result of a {@code with} call to the associated conditions.
   * @return an unmodifiable Map, never {@code null}
   */
  public Map<JSONPointer, JSONCondition> getWithValues() {
    // A read-only view over the live map, not a copy.
    return Collections.unmodifiableMap(withValues);
  }

  /**
   * Returns a set of {@link JSONPointer}s for JSON values that this
   * PartialJSONImpl requires to be absent.
   *
   * @return an unmodifiable Set, never {@code null}
   */
  public Set<JSONPointer> getWithoutValues() {
    return Collections.unmodifiableSet(withoutValues);
  }

  @Override
  public <V> PartialJSONImpl with(String pointerString, Class<V> valueClass, V value) {
    // valueClass is not used; the call behaves the same as with(pointer, IS, value).
    return with(pointerString, Operator.IS, value);
  }

  @Override
  public PartialJSONImpl with(
      String pointerString,
      Operator operator,
      Object suppliedValue) {

    // The pointer is parsed and both arguments are null-checked before the value is examined.
    final JSONPointer pointer = JSONPointer.parse(requireNonNull(pointerString, "pointer is null"));
    requireNonNull(operator, "operator is null");

    final Bytes valueBytes;
    final ConstraintValueType valueType;
    // A null value is allowed only with equality operators and is encoded as the single null byte.
    if (suppliedValue == null) {
      if (!ConstraintFactory.isEqualityOperator(operator)) {
        throw new IllegalArgumentException("Invalid operator for null value");
      }
      valueBytes = CBOR_NULL;
      valueType = ConstraintValueType.NULL;
    } else {
      // Rejects any class and operator that do not go together; it returns Bytes.class for any
      // Bytes value given with IS.
      final Class<?> suppliedClass = validateValue(operator, suppliedValue);
      final Class<?> valueClass;
      final Object value;
      // Integers are widened, so for example Integer 5 becomes 5L and is encoded through the data
      // type found for Long.
      if (suppliedClass == Integer.class) {
        value = ((Integer) suppliedValue).longValue();
        valueClass = Long.class;
      } else {
        value = suppliedValue;
        valueClass = suppliedClass;
      }
      // Bytes are used unchanged and booleans use the fixed single bytes. Long, Double and String
      // go through the data type for their class, which also supplies the value type.
      if (valueClass == Bytes.class) {
        valueType = ConstraintValueType.BINARY;
        valueBytes = (Bytes) value;
      } else if (valueClass == Boolean.class) {
        valueType = ConstraintValueType.BOOLEAN;
        valueBytes = ((Boolean) value) ? CBOR_TRUE : CBOR_FALSE;
      } else {
        final DataType dataType = dataTypes.getByClass(valueClass);
        valueBytes = dataType.toBytes(value);
        valueType = ConstraintValueType.fromDataType(dataType);
      }
    }
    final Map<JSONPointer, JSONCondition> newWithValues = new HashMap<>(withValues);
    // A condition with IS is always tagged BINARY, whatever type was worked out above. For
    // example, with("/a", IS, "x") stores the string's encoded bytes tagged BINARY, while other
    // operators keep the computed type. The put replaces any earlier condition for the pointer.
    newWithValues.put(
        pointer,
        new JSONCondition(
            operator, (operator == Operator.IS) ? ConstraintValueType.BINARY : valueType, valueBytes));

    final Set<JSONPointer> newWithoutValues = new HashSet<>(withoutValues);
    // A pointer that now has a condition can no longer be required to be absent.
    newWithoutValues.remove(pointer);

    return new PartialJSONImpl(dataTypes, newWithValues, newWithoutValues);
  }

  /**
   * Bytes are allowed only with IS, and Boolean and String only with equality operators. Long,
   * Double and Integer are allowed with any operator. Anything else, including Bytes with another
   * operator, throws IllegalArgumentException.
   */
  private static Class<?> validateValue(Operator operator, Object value) {
    // Raw bytes are accepted as-is for the IS operator
    if (operator == Operator.IS && value instanceof Bytes) {
      return Bytes.class;
    }
    final Class<?> valueClass = value.getClass();
    if (valueClass == Boolean.class) {
      // Booleans are allowed only with equality operators.
      if (!ConstraintFactory.isEqualityOperator(operator)) {
        throw new IllegalArgumentException("Invalid operator for Boolean value");
      }
    }
    else if (valueClass == String.class) {
      if (!ConstraintFactory.isEqualityOperator(operator)) {
        throw new IllegalArgumentException("Invalid operator for String value");
      }
    }
    else if (valueClass != Long.class &&
             valueClass != Double.class &&
             valueClass != Integer.class) {
      throw new IllegalArgumentException(
        "value type "
            + valueClass.getSimpleName()
            + " is not supported with the "
            + operator
            + " operator");
    }
    return valueClass;
  }

  @Override
  public PartialJSONImpl without(String pointer) {
    final JSONPointer parsed = JSONPointer.parse(requireNonNull(pointer, "pointer is null"));
    // Any condition for the pointer is dropped, so calling without after with for the same pointer
    // leaves only the absence rule.
    final Map<JSONPointer, JSONCondition> newWithValues = new HashMap<>(withValues);
    newWithValues.remove(parsed);

    final Set<JSONPointer> newWithoutValues = new HashSet<>(withoutValues);
    newWithoutValues.add(parsed);

    return new PartialJSONImpl(dataTypes, newWithValues, newWithoutValues);
  }

  @Override
  public String toString() {
    return "PartialJSON[with=" + withValues + ", without=" + withoutValues + ']';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The data types are not compared, so two instances with equal collections are equal whatever
    // registry they hold.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final PartialJSONImpl that = (PartialJSONImpl) o;
    return withValues.equals(that.withValues) && withoutValues.equals(that.withoutValues);
  }

  @Override
  public int hashCode() {
    return Objects.hash(withValues, withoutValues);
  }

  /**
   * The operator, value type tag and encoded bytes for one pointer, as stored by with and as
   * written per pointer by the protocol 26 serialiser.
   */
  public static final class JSONCondition {

    private final Operator theOperator;

    private final ConstraintValueType theValueType;

    private final Bytes theBytes;

    public JSONCondition(Operator operator, ConstraintValueType valueType, Bytes bytes) {
      theOperator = operator;
      theValueType = valueType;
      theBytes = bytes;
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
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      // instanceof is enough because the class is final; Objects.equals also copes with null
      // bytes.
      if (!(obj instanceof JSONCondition)) {
        return false;
      }
      final JSONCondition other = (JSONCondition) obj;
      return theOperator == other.theOperator &&
             theValueType == other.theValueType &&
             Objects.equals(theBytes, other.theBytes);
    }

    @Override
    public String toString() {
      return "[Operator=" + theOperator + ", Type=" + theValueType + ", Bytes=" + theBytes + ']';
    }
  }
}
