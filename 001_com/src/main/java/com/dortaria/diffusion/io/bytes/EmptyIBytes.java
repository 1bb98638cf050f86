package com.dortaria.diffusion.io.bytes;

import net.jcip.annotations.Immutable;

/**
 * The empty sequence of bytes; see {@link IBytes#EMPTY_BYTES}.
 */
@Immutable
final class EmptyIBytes extends PartialArrayIBytes {

    EmptyIBytes() {
        // A zero-length array has no element that could be modified.
        super(new byte[0], 0, 0);
    }
}
