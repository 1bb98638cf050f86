package com.dortaria.diffusion.datatype.recordv2.schema;

import java.util.List;

/**
 * An immutable description of the records and fields of a record_v2 value.
 */
public interface Schema {

    /**
     * Return the records, in order.
     *
     * @return the records
     */
    List<Record> getRecords();

    /**
     * A named record or field with a multiplicity.
     */
    interface Node {

        /**
         * @return the name
         */
        String getName();

        /**
         * @return the minimum number of occurrences
         */
        int getMin();

        /**
         * @return the maximum number of occurrences, or -1 for no limit
         */
        int getMax();
    }

    /**
     * A record and its fields.
     */
    interface Record extends Node {

        /**
         * @return the fields, in order
         */
        List<Field> getFields();
    }

    /**
     * A field of a record.
     */
    interface Field extends Node {

        /**
         * @return the type of the field
         */
        Type getType();

        /**
         * @return the number of decimal places of a decimal field, 0 for other types
         */
        int getScale();

        /**
         * The types of field.
         */
        enum Type {
            /** Any text. */
            STRING,
            /** An integer. */
            INTEGER,
            /** A decimal number with a fixed scale. */
            DECIMAL
        }
    }
}
