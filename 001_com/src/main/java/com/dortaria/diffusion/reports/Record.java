package com.dortaria.diffusion.reports;

import java.util.EnumMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * A diagnostic record: a value for each of a set of named fields.
 *
 * @param <F> the enumeration of the fields
 */
@NotThreadSafe
public final class Record<F extends Enum<F>> {

    private final Map<F, Object> values;

    /**
     * Constructor.
     *
     * @param fields the enumeration of the fields
     */
    public Record(Class<F> fields) {
        // EnumMap lists the fields in enum declaration order in toString and rejects a null field.
        values = new EnumMap<>(fields);
    }

    /**
     * Set the value of a field.
     *
     * @param field the field
     * @param value the value
     */
    public void set(F field, Object value) {
        values.put(field, value);
    }

    /**
     * @param field the field
     * @return the value of the field, or null if it has not been set
     */
    public Object get(F field) {
        // A field explicitly set to null reads the same as one never set.
        return values.get(field);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
