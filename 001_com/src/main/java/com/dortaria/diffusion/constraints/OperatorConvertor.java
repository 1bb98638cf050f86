/*
 * Maps update-constraint operators to the single bytes used on the wire and back, through one
 * fixed two-way table. Serialisers call toByte when writing and fromByte when reading.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import net.jcip.annotations.Immutable;

/**
 * Converter class to map between update constraint operators and bytes.
 *
 */
@Immutable
final class OperatorConvertor {
    /**
     * These numbers are the wire format, so changing one breaks exchange with peers that use the
     * existing mapping.
     */
    private static final EnumConverter<UpdateConstraint.Operator> CONVERTOR =
            new EnumConverter.Builder<>(UpdateConstraint.Operator.class)
                    .bimap(1, UpdateConstraint.Operator.IS)
                    .bimap(2, UpdateConstraint.Operator.EQ)
                    .bimap(3, UpdateConstraint.Operator.NE)
                    .bimap(4, UpdateConstraint.Operator.GT)
                    .bimap(5, UpdateConstraint.Operator.GE)
                    .bimap(6, UpdateConstraint.Operator.LT)
                    .bimap(7, UpdateConstraint.Operator.LE)
                    .build();

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private OperatorConvertor() {
    }

    static UpdateConstraint.Operator fromByte(final byte b) {
        return CONVERTOR.fromByte(b);
    }

    static byte toByte(final UpdateConstraint.Operator operator) {
        return CONVERTOR.toByte(operator);
    }

}
