package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.PartialArrayIBytes;
import com.dortaria.diffusion.utils.CharsetUtils;

import net.jcip.annotations.Immutable;

/**
 * Basis for implementations of the {@link Bytes} interface.
 */
@Immutable
public abstract class AbstractBytes extends PartialArrayIBytes {

    /**
     * Constructor.
     */
    protected AbstractBytes(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public String toString() {
        byte[] bytes = bytes();
        int offset = offset();
        int length = length();

        // Only the first 80 bytes are decoded for display, while the full length is still
        // reported. For example, a 200-byte value shows "<200 bytes>" followed by the text of 80
        // bytes.
        int maxBytes = Math.min(80, length);
        byte[] b = new byte[maxBytes];
        for (int i = 0; i < maxBytes; i++) {
            b[i] = bytes[offset + i];
        }

        return "Binary <" + length() + " bytes> " + CharsetUtils.bytesUTF8ToString(b);
    }

    @Override
    public final boolean equals(Object o) {
        return (o == this) ||
                (classIsCompatible(o) && super.equals(o));
    }

    @Override
    public final int compareTo(IBytes o) {
        if (!classIsCompatible(o)) {
            // Values of different classes are ordered by class name rather than by content. Mixed
            // classes still get an order, and it stays in line with equals, which also requires
            // the same class.
            return getClass().getName().compareTo(o.getClass().getName());
        }
        return super.compareTo(o);
    }

    /**
     * Ensure o is not null and is the same class as this.
     * @param o
     *     given object.
     * @return <code>true</code> if o is compatible.
     */
    private boolean classIsCompatible(Object o) {
        return (o != null) && getClass().equals(o.getClass());
    }
}
