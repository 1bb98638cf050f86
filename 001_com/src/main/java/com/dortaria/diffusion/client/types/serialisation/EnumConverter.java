package com.dortaria.diffusion.client.types.serialisation;

import java.lang.reflect.Array;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Convert enums into a single byte and back.
 *
 * @param <E> the type
 */
public final class EnumConverter<E extends Enum<E>> {

    /**
     * Build an EnumConverter.
     * <P>
     * To build a converter you first create a Builder with constant values.
     *
     * @param <E> the enumeration type.
     */
    public static final class Builder<E extends Enum<E>> {

        /**
         * Keys are byte values 0-255; build() copies them into an array indexed by byte.
         */
        private final Class<E> type;
        private final Map<Integer, E> forward = new HashMap<>();
        private final Set<E> unmapped = new HashSet<>();
        /**
         * Only constants mapped to a byte are keys; unmapped() removes a constant so toByte
         * rejects it.
         */
        private final EnumMap<E, Byte> reverse;
        /**
         * Tracks the largest byte passed to either map method, which sets the decode array length.
         */
        private int highestByte;

        /**
         * Constructor.
         *
         * @param type the class of the enumeration.
         */
        public Builder(Class<E> type) {
            this.type = type;
            this.reverse = new EnumMap<E, Byte>(type);
        }

        /**
         * Build the converter.
         *
         * @return the converter to take enumeration values into bytes 1-1.
         */
        public EnumConverter<E> build() {
            // Check for unmapped constants
            for (E c : type.getEnumConstants()) {
                // Every constant must be mapped to a byte or marked unmapped, or build fails.
                if (reverse.get(c) == null && !unmapped.contains(c)) {
                    throw new IllegalStateException("No mapping for " + c);
                }
            }

            // For example, a highest byte of 11 gives a 12-slot array; bytes with no forward
            // mapping stay null and decode to the default or an exception.
            final E[] forwards = allocateConstants(type, highestByte + 1);
            for (Map.Entry<Integer, E> e : forward.entrySet()) {
                forwards[e.getKey()] = e.getValue();
            }

            // The reverse map is copied so later builder calls cannot change a built converter.
            return new EnumConverter<E>(type, new EnumMap<E, Byte>(reverse),
                forwards);
        }

        /**
         * Bimap a byte to a value.
         *
         * @param b the byte value.
         * @param c the enum constant.
         *
         * @return this builder.
         */
        public Builder<E> bimap(int b, E c) {
            map(b, c);
            return map(c, b);
        }

        /**
         * Map a byte to a value.
         *
         * @param b the byte value.
         * @param c the enum constant.
         *
         * @return this builder.
         */
        public Builder<E> map(int b, E c) {
            // A second mapping for the same byte throws, so each byte decodes to one constant;
            // several bytes may still decode to the same constant.
            if (forward.put(addByte(b), c) != null) {
                throw new IllegalStateException("Duplicate mapping for " + c);
            }

            return this;
        }

        /**
         * Map a value onto an unsigned byte (value 0-255).
         *
         * @param c the enum constant.
         * @param b the byte value.
         *
         * @return this builder.
         */
        public Builder<E> map(E c, int b) {
            // The cast keeps the low 8 bits, so 200 is stored as -56; setToLong relies on mapped
            // bytes below 64 staying non-negative.
            if (reverse.put(c, (byte) addByte(b)) != null) {
                throw new IllegalStateException("Duplicate mapping for " + c);
            }

            return this;
        }

        /**
         * The value deliberately is not mapped in either direction.
         *
         * @param c the enum constant.
         *
         * @return this builder.
         */
        public Builder<E> unmapped(E c) {
            unmapped.add(c);
            reverse.remove(c);
            return this;
        }

        private int addByte(int b) {
            // Values outside 0-255 are rejected before the mask, so the mask never truncates.
            if (b > 0xff || b < 0x0) {
                throw new IllegalArgumentException("Illegal byte: " + b);
            }

            final int result = b & 0xFF;
            highestByte = Math.max(highestByte, result);
            return result;
        }

        private static <E extends Enum<E>> E[] allocateConstants(Class<E> type,
                int size) {
            @SuppressWarnings("unchecked")
            final E[] values = (E[]) Array.newInstance(type, size);
            return values;
        }
    }

    private final Class<E> type;
    private final EnumMap<E, Byte> theValues;
    private final E[] theConstants;

    private EnumConverter(Class<E> type, EnumMap<E, Byte> values,
            E[] constants) {
        this.type = type;
        this.theValues = values;
        this.theConstants = constants;
    }

    /**
     * Convert a byte into an enum constant.
     *
     * @param b the byte value.
     * @return the corresponding enum constant.
     * @throws IllegalArgumentException if there is no mapping
     */
    public E fromByte(byte b) {
        try {
            // Masking turns a negative byte into 128-255, so a byte beyond the highest mapped
            // value lands here.
            final E result = theConstants[b & 0xff];
            if (result == null) {
                throw new IllegalArgumentException("No constant for " + b);
            }

            return result;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("No constant for " + b, e);
        }
    }

    /**
     * Convert a byte into an enum constant.
     *
     * @param b the byte value.
     * @param defaultVale to be returned if there is no mapping.
     * @return the corresponding enum constant.
     */
    public E fromByte(byte b, E defaultVale) {
        final int r = b & 0xff;
        // Bytes beyond the highest mapped value return the default instead of throwing.
        if (r >= theConstants.length) {
            return defaultVale;
        }

        final E result = theConstants[r];
        return result != null ? result : defaultVale;
    }

    /**
     * Convert an enum constant to a corresponding byte.
     *
     * @param e the enum constant.
     * @return the corresponding byte value.
     * @throws IllegalArgumentException if there is no mapping
     */
    public byte toByte(E e) {
        final Byte b = theValues.get(Objects.requireNonNull(e));
        if (b == null) {
            throw new IllegalArgumentException("No mapping for " + e);
        }

        return b;
    }

    /**
     * Tests whether this enumeration is mapped to a byte value.
     *
     * @param e the enumeration value.
     *
     * @return consistent with {@link #toByte(Enum)}.
     */
    public boolean isMapped(E e) {
        return theValues.containsKey(e);
    }

    /**
     * Set to long.
     *
     * @param set to convert.
     * @return long representation.
     */
    public long setToLong(Set<E> set) {
        long result = 0;

        for (E e : set) {
            final byte v = toByte(e);
            // A long has 64 bits, so only constants mapped to bytes 0-63 can be encoded; negative
            // stored bytes also compare below 64 but then fail the array index.
            if (v >= Long.SIZE) {
                throw new IllegalArgumentException(
                    "Cannot encode " + e + " in long, " + v + " >= " + Long.SIZE);
            }

            // Ensures longToSet can decode every bit this method sets.
            if (theConstants[v] == null) {
                throw new IllegalArgumentException(
                    e + "->" + v + " has no reverse mapping");
            }

            // For example, constants mapped to 0 and 3 give 0b1001, which is 9.
            result |= 1L << v;
        }

        return result;
    }

    /**
     * Decode long to a set.
     *
     * @param l to decode.
     * @param defaultValue when there is no mapping.
     * @return the set.
     */
    public Set<E> longToSet(long l, E defaultValue) {
        final EnumSet<E> result = EnumSet.noneOf(type);

        // Clears the highest set bit each pass, so the loop runs once per set bit and ends at
        // zero.
        for (long ll = l;;) {
            final int z = Long.numberOfLeadingZeros(ll);
            if (z == Long.SIZE) {
                break;
            }

            final byte v = (byte) (Long.SIZE - 1 - z);
            ll ^= 1L << v;
            // Bits with no mapping all collapse into the single default entry of the set.
            result.add(fromByte(v, defaultValue));
        }

        return result;
    }
}
