package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import net.jcip.annotations.Immutable;

/**
 * Base class for serialisers. Subclasses implement {@link #write} and {@link #readUnchecked}; the
 * static helpers encode collections and maps as a varint count followed by the elements.
 *
 * @param <T> the value type
 */
@Immutable
public abstract class AbstractSerialiser<T> implements Serialiser<T> {

    /**
     * Upper bound on the capacity allocated up front for a collection read, so a malformed count
     * cannot force a huge allocation before the input runs out.
     */
    private static final int MAXIMUM_INITIAL_CAPACITY = 1024;

    /**
     * Read a value. Runtime exceptions thrown by {@link #readUnchecked} for malformed input are
     * reported as {@link IOException}s.
     */
    @Override
    public T read(InputStream in) throws IOException {
        // Only runtime exceptions are wrapped. IOExceptions from readUnchecked, including end of
        // input, pass through unchanged.
        try {
            return readUnchecked(in);
        }
        catch (RuntimeException e) {
            throw new IOException(this + " failed to read value: " + e, e);
        }
    }

    /**
     * Read a value; called by {@link #read}.
     *
     * @param in the stream to read from
     * @return the value read
     * @throws IOException if the input ended or is malformed
     */
    protected abstract T readUnchecked(InputStream in) throws IOException;

    /**
     * Write a collection as a count followed by each element.
     *
     * @param out the stream to write to
     * @param writer writes each element
     * @param values the elements
     * @param <E> the element type
     * @throws IOException if writing fails
     */
    protected static <E> void writeCollection(
        OutputStream out,
        WriteSerialiser<? super E> writer,
        Collection<? extends E> values) throws IOException {

        // The count is taken before iterating, so the collection must not change while it is
        // written, or the reader reads the wrong number of elements.
        EncodedDataCodec.writeInt32(out, values.size());
        for (E value : values) {
            writer.write(out, value);
        }
    }

    /**
     * Read a collection written by {@link #writeCollection}.
     *
     * @param in the stream to read from
     * @param factory creates the collection, given the expected size
     * @param reader reads each element
     * @param <E> the element type
     * @param <C> the collection type
     * @return the collection
     * @throws IOException if the input ended or is malformed
     */
    protected static <E, C extends Collection<E>> C readCollection(
        InputStream in,
        IntFunction<? extends C> factory,
        ReadSerialiser<? extends E> reader) throws IOException {

        final int size = readCount(in);
        // The capacity is capped. A count of 1,000,000 allocates room for 1024 up front, and the
        // collection grows only as elements are actually read. A count of 0 returns an empty
        // collection without reading further.
        final C result = factory.apply(Math.min(size, MAXIMUM_INITIAL_CAPACITY));
        for (int i = 0; i < size; ++i) {
            // A set factory drops duplicate elements, so the result may be smaller than the count.
            result.add(reader.read(in));
        }
        return result;
    }

    /**
     * Read a list written by {@link #writeCollection}.
     *
     * @param in the stream to read from
     * @param reader reads each element
     * @param <E> the element type
     * @return a modifiable list
     * @throws IOException if the input ended or is malformed
     */
    protected static <E> List<E> readList(InputStream in, ReadSerialiser<? extends E> reader)
        throws IOException {
        return readCollection(in, ArrayList::new, reader);
    }

    /**
     * Write a collection of strings.
     *
     * @param out the stream to write to
     * @param values the strings
     * @throws IOException if writing fails
     */
    protected static void writeStrings(OutputStream out, Collection<String> values)
        throws IOException {
        writeCollection(out, EncodedDataCodec::writeString, values);
    }

    /**
     * Read strings written by {@link #writeStrings}.
     *
     * @param in the stream to read from
     * @return a modifiable list of the strings, in the order written
     * @throws IOException if the input ended or is malformed
     */
    protected static List<String> readStrings(InputStream in) throws IOException {
        return readList(in, EncodedDataCodec::readString);
    }

    /**
     * Write a map as a count followed by each key and value.
     *
     * @param out the stream to write to
     * @param keyWriter writes each key
     * @param valueWriter writes each value
     * @param map the map
     * @param <K> the key type
     * @param <V> the value type
     * @throws IOException if writing fails
     */
    protected static <K, V> void writeMap(
        OutputStream out,
        WriteSerialiser<? super K> keyWriter,
        WriteSerialiser<? super V> valueWriter,
        Map<K, V> map) throws IOException {

        EncodedDataCodec.writeInt32(out, map.size());
        // Entries follow the map's iteration order. readMap returns a HashMap, so the order is not
        // kept.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            keyWriter.write(out, entry.getKey());
            valueWriter.write(out, entry.getValue());
        }
    }

    /**
     * Read a map written by {@link #writeMap}.
     *
     * @param in the stream to read from
     * @param keyReader reads each key
     * @param valueReader reads each value
     * @param <K> the key type
     * @param <V> the value type
     * @return a modifiable map
     * @throws IOException if the input ended or is malformed
     */
    protected static <K, V> Map<K, V> readMap(
        InputStream in,
        ReadSerialiser<? extends K> keyReader,
        ReadSerialiser<? extends V> valueReader) throws IOException {

        final int size = readCount(in);
        // Doubled to stay under HashMap's 0.75 load factor. A count of 10 asks for 20, above the
        // 14 needed, so reading causes no resize. A count of 5000 asks for 2048.
        final Map<K, V> result = new HashMap<>(Math.min(size, MAXIMUM_INITIAL_CAPACITY) * 2);
        for (int i = 0; i < size; ++i) {
            final K key = keyReader.read(in);
            // The key is read before the value, matching writeMap. A repeated key keeps its last
            // value, so the map can hold fewer entries than the count.
            result.put(key, valueReader.read(in));
        }
        return result;
    }

    /**
     * Write a map of strings to strings.
     *
     * @param out the stream to write to
     * @param map the map
     * @throws IOException if writing fails
     */
    public static void writeStringMap(OutputStream out, Map<String, String> map)
        throws IOException {
        writeMap(out, EncodedDataCodec::writeString, EncodedDataCodec::writeString, map);
    }

    /**
     * Read a map written by {@link #writeStringMap}.
     *
     * @param in the stream to read from
     * @return a modifiable map
     * @throws IOException if the input ended or is malformed
     */
    public static Map<String, String> readStringMap(InputStream in) throws IOException {
        return readMap(in, EncodedDataCodec::readString, EncodedDataCodec::readString);
    }

    /**
     * Write a set of enum constants as a count followed by the byte of each constant.
     *
     * @param out the stream to write to
     * @param converter maps each constant to its byte
     * @param values the constants
     * @param <E> the enum type
     * @throws IOException if writing fails
     * @throws IllegalArgumentException if the converter does not map a constant
     */
    protected static <E extends Enum<E>> void writeEnums(
        OutputStream out,
        EnumConverter<E> converter,
        Collection<E> values) throws IOException {

        // Writes the collection size, then one byte per constant.
        writeCollection(out, (o, e) -> EncodedDataCodec.writeByte(o, converter.toByte(e)), values);
    }

    /**
     * Read a set of enum constants written by {@link #writeEnums}.
     *
     * @param type the enum type
     * @param in the stream to read from
     * @param converter maps each byte to its constant
     * @param <E> the enum type
     * @return a modifiable set
     * @throws IOException if the input ended or is malformed
     * @throws IllegalArgumentException if the converter does not map a byte
     */
    protected static <E extends Enum<E>> Set<E> readEnumSet(
        Class<E> type,
        InputStream in,
        EnumConverter<E> converter) throws IOException {

        return readCollection(
            in,
            size -> EnumSet.noneOf(type),
            i -> converter.fromByte(EncodedDataCodec.readByte(i)));
    }

    private static int readCount(InputStream in) throws IOException {
        final int count = EncodedDataCodec.readInt32(in);
        // A negative count is refused here rather than read as an empty collection.
        if (count < 0) {
            throw new IOException("Malformed count " + count);
        }
        return count;
    }

    @Override
    public String toString() {
        // Names the concrete serialiser in read failure messages.
        return getClass().getSimpleName();
    }
}
