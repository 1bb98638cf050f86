package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.datatype.recordv2.RecordV2;
import com.dortaria.diffusion.datatype.recordv2.RecordV2DataType;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaParser;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaParseException;

import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RecordV2DataType}.
 */
@Immutable
public final class RecordV2DataTypeImpl extends AbstractDataType<RecordV2, RecordV2Impl> implements RecordV2DataType {

    /**
     * Constructor.
     */
    public RecordV2DataTypeImpl() {
        // Values are held as RecordV2Impl, and the two casts convert between the public and
        // internal types; a cast never copies the bytes.
        super(
            "record_v2",
            RecordV2.class,
            RecordV2Impl.class,
            RecordV2Impl::new,
            RecordV2Impl.class::cast,
            RecordV2.class::cast,
            Collections.emptyMap(),
            true);
    }

    @Override
    public Schema parseSchema(String schema) throws SchemaParseException {
        // Each call uses a new parser, so calls share no parser state.
        return new SchemaParser().parse(schema);
    }

    /**
     * Any content is a valid value without a schema, so this never throws.
     */
    @Override
    public void validate(RecordV2 value) {
        // Nothing to check
    }

    /**
     * Any byte sequence is a valid serialised value, so this never throws.
     */
    @Override
    public void validate(Bytes value) {
        // Nothing to check
    }
}
