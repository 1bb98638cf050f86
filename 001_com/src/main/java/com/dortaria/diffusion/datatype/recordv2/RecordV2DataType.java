package com.dortaria.diffusion.datatype.recordv2;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaParseException;

/**
 * The data type of {@link RecordV2} values.
 */
public interface RecordV2DataType extends DataType<RecordV2> {

    /**
     * Parse a schema from its JSON form.
     *
     * @param schema the JSON text of the schema
     * @return the schema
     * @throws SchemaParseException if the text is not a valid schema
     */
    Schema parseSchema(String schema) throws SchemaParseException;
}
