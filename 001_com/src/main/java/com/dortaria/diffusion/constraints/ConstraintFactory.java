/*
 * Builds update constraints for callers. Lock, no-value, no-topic and partial-JSON constraints are
 * handed to their own classes, while value constraints are checked and encoded to bytes here. The
 * value path widens Integer to Long. For IS it then encodes any supported type as binary. Other
 * operators are limited to strings (equality only), longs and doubles, each encoded with its
 * matching data type.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.Objects;

/**
 * {@link UpdateConstraint.Factory} for creating {@link UpdateConstraint} instances.
 *
 */
public final class ConstraintFactory implements UpdateConstraint.Factory {
    /**
     * Looked up by class to encode supplied values, and passed on to each partial-JSON constraint.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes
     *            available data type codecs.
     */
    public ConstraintFactory(final DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    @Override
    public UpdateConstraint locked(final Session.SessionLock lock) {
        return new Locked(lock);
    }

    @Override
    public UpdateConstraint value(final UpdateConstraint.Operator operator, final Object suppliedValue) {
        Objects.requireNonNull(operator, "operator is null");

        // Both arguments are checked at once, so a null fails here with a message rather than
        // later during encoding.
        final Class<?> suppliedClass = Objects.requireNonNull(suppliedValue, "value is null").getClass();
        Object value;
        Class<?> valueClass;

        // Integer is widened, so value(EQ, 5) is encoded through the Long data type just as 5L
        // would be.
        if (suppliedClass == Integer.class) {
            value = ((Integer) suppliedValue).longValue();
            valueClass = Long.class;
        } else {
            value = suppliedValue;
            valueClass = suppliedClass;
        }

        // IS compares raw bytes, so any type with a registered data type is accepted. The
        // constraint is tagged BINARY whatever the value's own type is.
        if (operator == UpdateConstraint.Operator.IS) {
            final Bytes bytes;

            // A Bytes value is taken as already encoded and used unchanged.
            if (value instanceof Bytes) {
                bytes = (Bytes) value;
            } else {
                final DataType dataType;
                try {
                    dataType = dataTypes.getByClass(valueClass);
                } catch (final IllegalArgumentException ex) {
                    throw new IllegalArgumentException(
                            "value type " + valueClass.getSimpleName()
                                    + " is not supported with the " + operator + " operator");
                }

                bytes = dataType.toBytes(value);
            }
            return new TopicValueConstraint(UpdateConstraint.Operator.IS, ConstraintValueType.BINARY, bytes);
        } else if (valueClass == String.class) {
            // IS was handled above, so for strings this in practice admits only EQ and NE.
            if (!isEqualityOperator(operator)) {
                throw new IllegalArgumentException("Invalid operator for String value");
            }
        } else if (valueClass != Long.class && valueClass != Double.class) {
            throw new IllegalArgumentException(
                    "value type " + valueClass.getSimpleName() + " is not supported with the " + operator
                            + " operator");
        }

        // Reached only for strings with EQ or NE and for longs and doubles with any non-IS
        // operator. The value type tag is derived from the data type's name.
        final DataType dataType = dataTypes.getByClass(valueClass);
        return new TopicValueConstraint(operator, ConstraintValueType.fromDataType(dataType), dataType.toBytes(value));
    }

    @Override
    public UpdateConstraint noValue() {
        return NoValue.get();
    }

    @Override
    public UpdateConstraint noTopic() {
        return NoTopic.get();
    }

    @Override
    public UpdateConstraint.PartialJSON jsonValue() {
        return new PartialJSONImpl(dataTypes);
    }

    /**
     * True for IS, EQ and NE, the operators that need only equality rather than ordering.
     */
    static boolean isEqualityOperator(UpdateConstraint.Operator operator) {
        return operator == UpdateConstraint.Operator.IS
                || operator == UpdateConstraint.Operator.EQ
                || operator == UpdateConstraint.Operator.NE;
    }
}
