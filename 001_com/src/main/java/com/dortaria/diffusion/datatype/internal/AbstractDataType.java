/*
 * Supplies the shared behaviour of data types whose values are backed by an implementation class
 * C, a byte-range view that implementationFactory creates from raw bytes. Reading goes from bytes
 * to C through the factory, then from C to a value through cToV; writing goes from a value to C
 * through vToC. readAs first tries the value class, then an exact-class lookup in valueConverters,
 * which always holds Bytes and IBytes entries. Delta types exist only when the constructor is
 * asked to build them. Subclasses and delta application share a per-thread output stream.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Superclass of {@link DataType} implementations.
 *
 * @param <V>
 *            The java type for read values.
 * @param <C>
 *            The implementation type of the values.
 */
public abstract class AbstractDataType<V, C extends ArrayIBytes> implements DataType<V> {

    private static final FastThreadLocal<IBytesOutputStreamImpl> THREAD_LOCAL_OUTPUT_STREAM =
            FastThreadLocal.withInitial(IBytesOutputStreamImpl::new);

    /**
     * Get the thread local {@link IBytesOutputStreamImpl}, reset it and return it.
     * @return the thread local stream.
     */
    protected static final IBytesOutputStreamImpl threadLocalIBytesOutputStream() {
        IBytesOutputStreamImpl result = THREAD_LOCAL_OUTPUT_STREAM.get();
        // Each call returns the same per-thread stream emptied, so anything written to it earlier
        // on this thread is discarded.
        result.reset();
        return result;
    }

    private final String typeName;

    private final Class<C> implementationClass;

    private final Class<?> valueClass;

    private final BinaryDeltaType<V, C> binaryDeltaType;

    private final DeltaType<Bytes, BinaryDelta> serializedBinaryDeltaType;

    private final SupplierFromBytes<C> implementationFactory;

    private final Function<V, C> vToC;

    private final Function<C, V> cToV;

    /**
     * This map is keyed by exact target class, so readAs never matches subclasses or supertypes
     * through it.
     */
    private final Map<Class<?>, SupplierFromBytes<?>> valueConverters = new HashMap<>();

    /**
     * Constructor.
     * @param typeName
     *     The type's identifying name.
     * @param valueClass
     *     {@link #readAs} should succeed if it is given a class that is
     *     assignable from this.
     * @param implementationClass
     *     The class of the instances created by the implementation factory.
     * @param implementationFactory
     *     Creates implementation instances from byte ranges.
     * @param vToC
     *     Converts a value to its implementation instance.
     * @param cToV
     *     Converts an implementation instance to a value.
     * @param extraValueConverters
     *     Additional converters used by {@link #readAs}, keyed by target class.
     * @param withBinaryDelta
     *     Whether binary delta types are supported.
     */
    protected AbstractDataType(
            String typeName,
            Class<?> valueClass,
            Class<C> implementationClass,
            SupplierFromBytes<C> implementationFactory,
            Function<V, C> vToC,
            Function<C, V> cToV,
            Map<Class<?>, SupplierFromBytes<?>> extraValueConverters,
            boolean withBinaryDelta) {
        this.typeName = typeName;
        this.valueClass = valueClass;
        this.implementationClass = implementationClass;
        this.implementationFactory = implementationFactory;
        this.vToC = vToC;
        this.cToV = cToV;
        // When withBinaryDelta is false, both delta fields stay null. The two delta accessors then
        // return null, and both deltaType lookups throw.
        if (withBinaryDelta) {
            binaryDeltaType = new BinaryDeltaType<>(
                    implementationFactory, vToC, cToV);
            // This variant works on serialized Bytes rather than on values. A Bytes is turned into
            // an ArrayIBytes on the way in and is cast back to Bytes on the way out.
            serializedBinaryDeltaType = new BinaryDeltaType<>(
                    "serialized binary",
                    implementationFactory,
                    x -> ArrayIBytes.toArrayIBytes(IBytes.toIBytes(x)),
                    Bytes.class::cast);
        }
        else {
            binaryDeltaType = null;
            serializedBinaryDeltaType = null;
        }

        // Extra converters go in first, so an extra entry keyed by Bytes or IBytes makes one of
        // the next two calls throw IllegalArgumentException and construction fails.
        valueConverters.putAll(extraValueConverters);
        putIfAbsent(valueConverters, Bytes.class, implementationFactory);
        putIfAbsent(valueConverters, IBytes.class, implementationFactory);
    }

    private static <K, V> void putIfAbsent(Map<K, V> map, K key, V value) {
        // Stores the value first, then throws if the key already held a non-null value; a previous
        // null value counts as absent.
        if (map.put(key, value) != null) {
            throw new IllegalArgumentException("Invalid extra value converter: " + key);
        }
    }

    @Override
    public final String getTypeName() {
        return typeName;
    }

    @Override
    public void writeValue(V value, OutputStream out) throws IOException {
        toBytes(value).copyTo(out);
    }

    @Override
    public final ArrayIBytes toBytes(V value) throws IllegalArgumentException {
        C bytes = vToC.apply(value);
        // A null from vToC is treated as a value that cannot be encoded, and it is reported with
        // both this type and the value.
        if (bytes == null) {
            throw new IllegalArgumentException(this + " cannot convert value to Bytes: " + value);
        }
        return bytes;
    }

    @Override
    public final V readValue(byte[] in, int offset, int length) {
        return cToV.apply(implementationFactory.get(in, offset, length));
    }

    @Override
    public final V readValue(Bytes bytes) throws InvalidDataException {
        // The fast path needs the exact implementation class, not a subclass. Any other Bytes is
        // converted to a byte array and parsed through the factory and cToV.
        if (bytes.getClass().equals(implementationClass)) {
            return cToV.apply(implementationClass.cast(bytes));
        }
        return readValue(IBytes.toByteArray(bytes));
    }

    @Override
    public final V readValue(byte[] bytes) throws InvalidDataException {
        return readValue(bytes, 0, bytes.length);
    }

    @Override
    public final DeltaType<V, ?> deltaType(String name) {
        BinaryDeltaType<V, C> binaryDeltaType = binaryDeltaType();
        // Only the binary delta type's own name is accepted, so the serialized binary delta type
        // cannot be reached by name.
        if ((binaryDeltaType != null) && (name.equals(binaryDeltaType.getName()))) {
            return binaryDeltaType;
        }
        throw new IllegalArgumentException(this + " has no '" + name + "' delta type");
    }

    @Override
    public final <D> DeltaType<V, D> deltaType(Class<D> deltaClass) {
        // deltaClass must be BinaryDelta or a subtype of it. A supertype such as Object.class is
        // rejected even when a binary delta type exists.
        if (BinaryDelta.class.isAssignableFrom(deltaClass)) {
            DeltaType<V, D> binaryDeltaType = (DeltaType<V, D>) binaryDeltaType();
            if (binaryDeltaType != null) {
                return binaryDeltaType;
            }
        }
        throw new IllegalArgumentException(this + " has no delta type for " + deltaClass);
    }

    @Override
    public final BinaryDeltaType<V, C> binaryDeltaType() {
        return binaryDeltaType;
    }

    @Override
    public DeltaType<Bytes, BinaryDelta> serializedBinaryDeltaType() {
        return serializedBinaryDeltaType;
    }

    @Override
    public final <T> T readAs(Class<T> classOfT, byte[] bytes, int offset, int length)
            throws InvalidDataException, IllegalArgumentException, IndexOutOfBoundsException {
        // This branch passes when valueClass is classOfT or a subtype of it, and parses a full
        // value. For example, a type whose valueClass is String answers readAs(CharSequence.class,
        // ...) with a String.
        if (classOfT.isAssignableFrom(valueClass)) {
            return classOfT.cast(readValue(bytes, offset, length));
        }
        // Reached only when classOfT is not a supertype of valueClass. For example,
        // readAs(Bytes.class, ...) on a non-Bytes type returns the factory's C instance through
        // the entry the constructor added.
        SupplierFromBytes<?> converter = valueConverters.get(classOfT);
        if (converter != null) {
            return classOfT.cast(converter.get(bytes, offset, length));
        }
        throw new IllegalArgumentException(this + " is incompatible with values of " + classOfT);
    }

    @Override
    public final <T> T readAs(Class<T> classOfT, byte[] bytes) throws InvalidDataException, IllegalArgumentException {
        return readAs(classOfT, bytes, 0, bytes.length);
    }

    @Override
    public final <T> T readAs(Class<T> classOfT, Bytes bytes) throws InvalidDataException, IllegalArgumentException {
        if (isCompatible(bytes)) {
            // For Object.class, the bytes are returned directly only when valueClass covers the
            // implementation class; otherwise a decoded value is produced. Any other classOfT
            // takes the shortcut whenever the bytes are already an instance of it.
            if ((classOfT != Object.class) || valueClass.isAssignableFrom(implementationClass)) {
                // The bytes are already an instance of T, so return them directly.
                if (classOfT.isInstance(bytes)) {
                    return classOfT.cast(bytes);
                }
            }
        }
        return readAs(classOfT, IBytes.toByteArray(bytes));
    }

    /**
     * Test whether a Bytes is an instance of this type's implementation class.
     */
    protected boolean isCompatible(Bytes bytes) {
        return implementationClass.isInstance(bytes);
    }

    @Override
    public final <T> boolean canReadAs(Class<T> otherValueClass) {
        return otherValueClass.isAssignableFrom(valueClass) || valueConverters.containsKey(otherValueClass);
    }

    // Cost in bytes of a signed integer in CBOR.
    // Helper for implementations that need this, not part of the interface.
    protected static final int cborIntegerCost(long i) {
        // Math.abs(Long.MIN_VALUE) stays negative, so without this case the value would pass the a
        // < 24 test and cost 1.
        if (i == Long.MIN_VALUE) {
            return 9;
        }

        long a = Math.abs(i);

        // Worked sizes: 23 costs 1; 24 and 255 cost 2; 256 and 65535 cost 3; 65536 up to
        // 4294967295 cost 5; anything larger costs 9. Negatives are sized by their absolute value,
        // so -300 costs 3.
        if (a < 24) {
            return 1;
        }
        else if (a <= 0xff) {
            return 2;
        }
        else if (a <= 0xffff) {
            return 3;
        }
        else if (a <= 0xffffffffL) {
            return 5;
        }
        else {
            return 9;
        }
    }

    @Override
    public void validate(Bytes bytes) throws InvalidDataException {
        // Decodes the whole value and hands it to the value-level validate, so malformed bytes
        // fail with whatever readValue throws.
        validate(readValue(bytes));
    }

    @Override
    public int hashCode() {
        return typeName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Equality rests on the type name alone, matching hashCode, so two distinct DataType
        // objects with the same name are equal.
        return (o instanceof DataType) &&
                typeName.equals(((DataType<?>) o).getTypeName());
    }

    @Override
    public final String toString() {
        return getTypeName() + " data type";
    }

}
