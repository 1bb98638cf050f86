package com.pridelia.gateway.converters;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.impl.JSONImpl;

import net.jcip.annotations.Immutable;

/**
 * Context for marshalling and unmarshalling of CBOR.
 */
@Immutable
public final class CBORContext {

    /**
     * Holder of constants only and therefore object creation not allowed.
     */
    private CBORContext() {
    }

    /**
     * CBOR factory used to construct marshallers and unmarshallers.
     */
    public static final CBORFactory CBOR_FACTORY = new CBORFactory();

    /**
     * Diffusion JSON value holding the CBOR null literal.
     */
    public static final JSON NULL_JSON = new JSONImpl(new byte[]{(byte) 0xF6 /* Null */}, 0, 1);
}
