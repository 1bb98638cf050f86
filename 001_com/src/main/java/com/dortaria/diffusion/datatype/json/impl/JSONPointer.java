package com.dortaria.diffusion.datatype.json.impl;

import net.jcip.annotations.Immutable;

/**
 * A JSON Pointer (RFC 6901) locating a value within a JSON value. Two pointers are equal when their
 * string forms are equal; an array index and an object key written the same way are the same pointer.
 */
@Immutable
public final class JSONPointer {

    /**
     * The pointer to the whole value, with the empty string form.
     */
    public static final JSONPointer ROOT = new JSONPointer("");

    /**
     * The escaped string form, either empty or a sequence of "/" prefixed segments.
     */
    private final String pointer;

    private JSONPointer(String pointer) {
        this.pointer = pointer;
    }

    /**
     * Parse the string form of a pointer.
     *
     * @param pointer the string form, for example {@code "/a/0/b~1c"}
     * @return the pointer
     * @throws IllegalArgumentException if the string is not a valid JSON Pointer
     */
    public static JSONPointer parse(String pointer) {
        // The empty string is the whole value, and returning ROOT avoids a new instance.
        if (pointer.isEmpty()) {
            return ROOT;
        }
        if (pointer.charAt(0) != '/') {
            throw new IllegalArgumentException("JSON pointer does not start with '/': " + pointer);
        }
        final int length = pointer.length();
        // Only escapes are checked. The scan starts at the leading '/', which is never '~'. For
        // example "/a~2" is rejected at index 2, as is a '~' at the very end.
        for (int i = 0; i < length; i++) {
            if (pointer.charAt(i) == '~') {
                // Only ~0 (for '~') and ~1 (for '/') are escapes.
                if (i + 1 == length || (pointer.charAt(i + 1) != '0' && pointer.charAt(i + 1) != '1')) {
                    throw new IllegalArgumentException("Invalid escape at " + i + " in JSON pointer: " + pointer);
                }
            }
        }
        // The string is kept as given, so toString returns exactly the parsed text.
        return new JSONPointer(pointer);
    }

    /**
     * Return a pointer to an element of the array this pointer locates.
     *
     * @param index the array index
     * @return the child pointer
     */
    public JSONPointer withIndex(int index) {
        // withIndex(0) and withKey("0") give the same pointer, "/0".
        return new JSONPointer(pointer + '/' + index);
    }

    /**
     * Return a pointer to a field of the object this pointer locates.
     *
     * @param key the field name
     * @return the child pointer
     */
    public JSONPointer withKey(String key) {
        // '~' must be escaped before '/', or the '~' of a new "~1" would be escaped again. For
        // example "b/c" becomes "b~1c" and "a~b" becomes "a~0b".
        return new JSONPointer(pointer + '/' + key.replace("~", "~0").replace("/", "~1"));
    }

    @Override
    public boolean equals(Object o) {
        // Compares the escaped forms, which agrees with hashCode.
        return o == this || o instanceof JSONPointer && pointer.equals(((JSONPointer) o).pointer);
    }

    @Override
    public int hashCode() {
        return pointer.hashCode();
    }

    /**
     * Return the string form, which {@link #parse(String)} reads back.
     */
    @Override
    public String toString() {
        return pointer;
    }
}
