/*
 * Shared base for serialisers of the partial-JSON update constraint. It holds the data type codecs
 * given at construction, which subclasses reach through dataTypes(). It also offers static helpers
 * that carry a JSON pointer as an encoded string.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Abstract functionality for serialising the PartialJSON constraint.
 *
 */
@Immutable
abstract class AbstractPartialJSONSerialiser extends AbstractSerialiser<UpdateConstraint.PartialJSON> {
    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes The data type codecs.
     */
    AbstractPartialJSONSerialiser(final DataTypes dataTypes) {
        theDataTypes = dataTypes;
    }

    protected final DataTypes dataTypes() {
        return theDataTypes;
    }

    /**
     * Reads the pointer as an encoded string and parses it. A string that JSONPointer.parse
     * rejects with IllegalArgumentException surfaces as an IOException, so callers see malformed
     * pointers as a stream error like any other.
     */
    static JSONPointer readJSONPointer(final InputStream in) throws IOException {
        try {
            return JSONPointer.parse(EncodedDataCodec.readString(in));
        } catch (final IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the pointer's toString form as an encoded string, which is the form readJSONPointer
     * parses on the reading side.
     */
    static void writeJSONPointer(final OutputStream out, final JSONPointer pointer) throws IOException {
        EncodedDataCodec.writeString(out, pointer.toString());
    }

}
