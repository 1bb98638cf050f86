package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encodings of string collections and maps shared by the command serialisers. Each collection is
 * written as an int32 count followed by its elements; a map entry is its key then its value.
 */
public final class SerialisationUtils {

    private SerialisationUtils() {
    }

    /**
     * Write a collection of strings.
     *
     * @param out the output
     * @param strings the strings
     * @throws IOException if the write fails
     */
    public static void writeStrings(OutputStream out, Collection<String> strings) throws IOException {
        // The count precedes the elements and must equal the number iterated, since the reader
        // reads exactly that many.
        EncodedDataCodec.writeInt32(out, strings.size());
        for (String s : strings) {
            EncodedDataCodec.writeString(out, s);
        }
    }

    /**
     * Read a list of strings written by {@link #writeStrings}.
     *
     * @param in the input
     * @return the strings
     * @throws IOException if the read fails
     */
    public static List<String> readStrings(InputStream in) throws IOException {
        // A zero count yields an empty list and a negative one throws IOException. The returned
        // list can be modified.
        final int size = readSize(in);
        final List<String> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(EncodedDataCodec.readString(in));
        }
        return result;
    }

    /**
     * Write a collection of longs.
     *
     * @param out the output
     * @param values the values
     * @throws IOException if the write fails
     */
    public static void writeLongs(OutputStream out, Collection<Long> values) throws IOException {
        EncodedDataCodec.writeInt32(out, values.size());
        // Unboxing makes a null element throw NullPointerException.
        for (long v : values) {
            EncodedDataCodec.writeInt64(out, v);
        }
    }

    /**
     * Read a list of longs written by {@link #writeLongs}.
     *
     * @param in the input
     * @return the values
     * @throws IOException if the read fails
     */
    public static List<Long> readLongs(InputStream in) throws IOException {
        final int size = readSize(in);
        final List<Long> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(EncodedDataCodec.readInt64(in));
        }
        return result;
    }

    /**
     * Write a map of strings.
     *
     * @param out the output
     * @param map the map
     * @throws IOException if the write fails
     */
    public static void writeStringMap(OutputStream out, Map<String, String> map) throws IOException {
        // Entries are written in the map's own iteration order.
        EncodedDataCodec.writeInt32(out, map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            EncodedDataCodec.writeString(out, entry.getKey());
            EncodedDataCodec.writeString(out, entry.getValue());
        }
    }

    /**
     * Read a map of strings written by {@link #writeStringMap}.
     *
     * @param in the input
     * @return the map
     * @throws IOException if the read fails
     */
    public static Map<String, String> readStringMap(InputStream in) throws IOException {
        final int size = readSize(in);
        // A repeated key on the wire keeps its last value, so the result can hold fewer entries
        // than the count read.
        final Map<String, String> result = new HashMap<>();
        for (int i = 0; i < size; i++) {
            // The key is read before its value, matching writeStringMap.
            final String key = EncodedDataCodec.readString(in);
            result.put(key, EncodedDataCodec.readString(in));
        }
        return result;
    }

    private static int readSize(InputStream in) throws IOException {
        final int size = EncodedDataCodec.readInt32(in);
        // Zero is valid; only a negative count is rejected.
        if (size < 0) {
            throw new IOException("Invalid collection size " + size);
        }
        return size;
    }
}
