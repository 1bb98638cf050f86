package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Base of the time series update request serialisers. A data type is written as its name.
 *
 * @param <T> the request type
 */
@Immutable
abstract class AbstractTimeSeriesUpdateRequestSerialiser<T> extends AbstractSerialiser<T> {

    /**
     * One lookup shared by every subclass, used to map a written name back to its data type.
     */
    private static final DataTypes DATA_TYPES = new DataTypesImpl();

    /**
     * Writes a data type as its name.
     */
    static void writeDataType(OutputStream out, DataType<?> dataType) throws IOException {
        EncodedDataCodec.writeString(out, dataType.getTypeName());
    }

    /**
     * Reads a data type written by {@link #writeDataType}.
     *
     * @throws IOException if the name is not a data type
     */
    static DataType<?> readDataType(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final DataType<?> result = DATA_TYPES.getByName(name);
        // An unknown name becomes a read error here. Otherwise a null data type would reach a
        // request constructor, which rejects null with NullPointerException.
        if (result == null) {
            throw new IOException("Unknown data type " + name);
        }
        return result;
    }
}
