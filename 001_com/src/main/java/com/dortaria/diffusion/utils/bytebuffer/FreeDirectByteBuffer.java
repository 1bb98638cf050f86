package com.dortaria.diffusion.utils.bytebuffer;

import static com.dortaria.diffusion.utils.unsafe.UnsafeAccess.UNSAFE;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * <p>Frees direct {@link java.nio.ByteBuffer}s, as there is no public API to do this.</p>
 */
@Immutable
final class FreeDirectByteBuffer {

    private static final Logger LOG = I18nLogger.getLogger(FreeDirectByteBuffer.class);

    /**
     * Implementation of the free method.
     */
    private static final Consumer<ByteBuffer> FREE;

    /**
     * The offset of the "cleaner" field in a {@link java.nio.DirectByteBuffer}.
     */
    private static final long FIELD_OFFSET;

    /**
     * The "clean" method on the "cleaner" field in a {@link java.nio.DirectByteBuffer}.
     */
    private static final Method CLEAN_METHOD;

    /**
     * Setup method implementations.
     */
    static {
        // A throwaway one-byte direct buffer supplies the runtime class for the cleaner field
        // lookup. It is also freed once the implementation is chosen.
        ByteBuffer dummyBuffer = ByteBuffer.allocateDirect(1);

        Method cleanMethod = null;
        long fieldOffset = -1;
        Consumer<ByteBuffer> freeImpl;
        try {
            // Unsafe.invokeCleaner is tried first. If it is absent, the private cleaner field of
            // the buffer class is used instead.
            cleanMethod = UNSAFE.getClass().getDeclaredMethod("invokeCleaner", ByteBuffer.class);
            freeImpl = FreeDirectByteBuffer::freeJava9;
        }
        catch (ReflectiveOperationException | SecurityException e) {
            // Pre JDK9
            try {
                Field field = dummyBuffer.getClass().getDeclaredField("cleaner");
                // The cleaner field is private, so it must be made accessible before it can be
                // read.
                field.setAccessible(true);

                Object cleaner = field.get(dummyBuffer);
                cleanMethod = cleaner.getClass().getDeclaredMethod("clean");
                // The offset is taken once here, so each free reads the cleaner through Unsafe
                // without further reflection.
                fieldOffset = UNSAFE.objectFieldOffset(field);
                freeImpl = FreeDirectByteBuffer::freeJava8;
            }
            catch (ReflectiveOperationException | SecurityException cleanerException) {
                LOG.info("JDK_UNSUPPORTED_FEATURE", "Failed to find sun.misc.Unsafe.invokeCleaner", e);
                LOG.warn("JDK_UNSUPPORTED_FEATURE", "Failed to find DirectByteBuffer cleaner field", cleanerException);
                // If neither route is available, freeing does nothing and the memory is released
                // only when the buffer is garbage collected.
                freeImpl = bb -> {
                };
            }
        }

        FIELD_OFFSET = fieldOffset;
        CLEAN_METHOD = cleanMethod;
        // The dummy buffer is freed next, so an implementation that throws fails during class
        // initialisation rather than on first use.
        FREE = freeImpl;

        // test the method actually works
        freeDirectBuffer(dummyBuffer);
    }

    /**
     * Constructor.
     */
    private FreeDirectByteBuffer() {
    }

    /**
     * Free the given direct {@link java.nio.ByteBuffer}.
     *
     * @param buffer the {@link java.nio.ByteBuffer} to be freed
     */
    static void freeDirectBuffer(ByteBuffer buffer) {
        FREE.accept(buffer);
    }

    /**
     * Free the given direct {@link java.nio.ByteBuffer} using the field cleaner takes in earlier Java versions.
     *
     * @param buffer the {@link java.nio.ByteBuffer} to be freed
     */
    private static void freeJava8(ByteBuffer buffer) {
        if (!buffer.isDirect()) {
            throw new IllegalArgumentException("buffer is non-direct");
        }

        // A null cleaner is rejected as a duplicate or slice rather than silently ignored.
        Object cleaner = UNSAFE.getObject(buffer, FIELD_OFFSET);
        if (cleaner == null) {
            // duplicate or slice?
            throw new IllegalArgumentException("duplicate or slice");
        }

        try {
            CLEAN_METHOD.invoke(cleaner);
        }
        catch (ReflectiveOperationException | SecurityException e) {
            // Access failures are logged, not thrown; the buffer then stays allocated until
            // garbage collection.
            LOG.warn("JDK_UNSUPPORTED_FEATURE", "Failed to clean DirectByteBuffer", e);
        }
    }

    /**
     * Free the given direct {@link java.nio.ByteBuffer} using {@link sun.misc.Unsafe#invokeCleaner}.
     *
     * @param buffer the {@link java.nio.ByteBuffer} to be freed
     */
    private static void freeJava9(ByteBuffer buffer) {
        try {
            CLEAN_METHOD.invoke(UNSAFE, buffer);
        }
        catch (IllegalAccessException | SecurityException e) {
            LOG.warn("JDK_UNSUPPORTED_FEATURE", "Failed to clean DirectByteBuffer", e);
        }
        catch (InvocationTargetException e) {
            // invokeCleaner throws for non-direct, sliced or duplicated buffers. Its cause is
            // rethrown unwrapped, so callers see it directly.
            throw (RuntimeException) e.getCause();
        }
    }
}
