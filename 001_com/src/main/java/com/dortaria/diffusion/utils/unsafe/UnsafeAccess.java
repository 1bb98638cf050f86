/*
 * Reads the JVM's single Unsafe instance from its private static field once, at class
 * initialization, and publishes it as a constant.
 */
package com.dortaria.diffusion.utils.unsafe;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Access to {@link Unsafe}.
 */
public final class UnsafeAccess {

    /**
     * The {@link Unsafe} instance.
     */
    public static final Unsafe UNSAFE;

    static {
        try {
            final Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        }
        catch (ReflectiveOperationException e) {
            // Failing here fails class initialization, so any later use of this class throws.
            throw new ExceptionInInitializerError(e);
        }
    }

    private UnsafeAccess() {
        // Prevent instances
    }
}
