package com.dortaria.diffusion.datatype.json;

import com.dortaria.diffusion.datatype.Bytes;

/**
 * An immutable JSON value, held in its CBOR encoding.
 */
public interface JSON extends Bytes {

    /**
     * Return the value as JSON text.
     *
     * @return the JSON text
     */
    String toJsonString();
}
