/*
 * Defines the "binary" data type on the shared base class, giving it a factory and casts between
 * Binary and BinaryImpl. Both validate overloads accept every input.
 */
package com.dortaria.diffusion.datatype.binary.impl;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;

import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link BinaryDataType}.
 *
 */
@Immutable
public final class BinaryDataTypeImpl extends AbstractDataType<Binary, BinaryImpl> implements BinaryDataType {

    /**
     * Constructor.
     */
    public BinaryDataTypeImpl() {
        // The arguments are the type name, the value interface, the implementation class, a
        // factory, and casts to BinaryImpl and back to Binary.
        super(
            "binary",
            Binary.class,
            BinaryImpl.class,
            BinaryImpl::new,
            BinaryImpl.class::cast,
            Binary.class::cast,
            Collections.emptyMap(),
            true);
    }

    /**
     * The empty body means no Binary value is ever rejected.
     */
    @Override
    public void validate(Binary value) {
        // Newly constructed binary object cannot be invalid
    }

    /**
     * The empty body means every serialised form is accepted as well.
     */
    @Override
    public void validate(Bytes value) {
        // A serialised binary object cannot be invalid
    }

}
