package com.dortaria.diffusion.datatype.internal;

import net.jcip.annotations.Immutable;

/**
 * Shared binary delta instances.
 */
@Immutable
final class BinaryDeltas {

    /**
     * The delta that makes no change, serialised as the single byte 0xf6.
     */
    static final InternalBinaryDelta NO_CHANGE = new BinaryDeltaImpl(new byte[] {(byte) 0xf6}, 0, 1);

    /**
     * Only a holder for constants; 0xf6 is the CBOR encoding of null.
     */
    private BinaryDeltas() {
        // Constants only
    }
}
