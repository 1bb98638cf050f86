/*
 * Builds a Schema step by step. A record call opens a record, the following string, integer and
 * decimal calls append fields to it, and the next record call or build closes it into the list of
 * finished records. The open record is held in recordName, recordMin, recordMax and fields, and
 * recordName is null while no record is open. Each call checks its arguments and the ordering
 * rules at once and throws SchemaViolationException, so a record must be added before its fields.
 * build returns immutable nested node objects that hold unmodifiable lists.
 */
package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema.Field.Type;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaBuilder;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link SchemaBuilder}. Names must be unique among records and among the fields of a
 * record, and only the last record, or the last field of a record, may have a variable multiplicity.
 */
@NotThreadSafe
public final class SchemaBuilderImpl implements SchemaBuilder {

    /**
     * Records already closed, in the order they were added.
     */
    private final List<Schema.Record> records = new ArrayList<>();

    /**
     * Null while no record is open; fields is null at the same times.
     */
    private String recordName;
    private int recordMin;
    private int recordMax;
    private List<Schema.Field> fields;

    @Override
    public SchemaBuilder record(String name, int occurs) {
        // occurs must be at least 1 and becomes both min and max; for example, occurs 3 gives the
        // fixed multiplicity 3..3.
        checkOccurs(occurs);
        return record(name, occurs, occurs);
    }

    @Override
    public SchemaBuilder record(String name, int min, int max) {
        checkName(name);
        checkMultiplicity(min, max);
        // A record with a variable multiplicity must be the last one: record("a", 1, -1) followed
        // by record("b", 1) throws. Otherwise the open record is closed here, so the duplicate
        // check below also covers it.
        if (recordName != null) {
            if (recordMin != recordMax) {
                throw new SchemaViolationException(
                    "Record '" + name + "' follows record '" + recordName + "' which has variable multiplicity");
            }
            endRecord();
        }
        // Names are compared with equals, so the check is case-sensitive.
        for (Schema.Record r : records) {
            if (r.getName().equals(name)) {
                throw new SchemaViolationException("Duplicate record name '" + name + "'");
            }
        }
        recordName = name;
        recordMin = min;
        recordMax = max;
        // Each record gets its own new list, because endRecord passes the old list to RecordImpl
        // without copying it.
        fields = new ArrayList<>();
        return this;
    }

    @Override
    public SchemaBuilder string(String name, int occurs) {
        checkOccurs(occurs);
        return field(name, Type.STRING, 0, occurs, occurs);
    }

    @Override
    public SchemaBuilder string(String name, int min, int max) {
        // The range variants skip checkOccurs; field applies checkMultiplicity instead, and scale
        // 0 marks a field that is not a decimal.
        return field(name, Type.STRING, 0, min, max);
    }

    @Override
    public SchemaBuilder integer(String name, int occurs) {
        checkOccurs(occurs);
        return field(name, Type.INTEGER, 0, occurs, occurs);
    }

    @Override
    public SchemaBuilder integer(String name, int min, int max) {
        return field(name, Type.INTEGER, 0, min, max);
    }

    @Override
    public SchemaBuilder decimal(String name, int scale, int occurs) {
        checkOccurs(occurs);
        return decimal(name, scale, occurs, occurs);
    }

    @Override
    public SchemaBuilder decimal(String name, int scale, int min, int max) {
        // The scale is checked before the name and multiplicity, so a bad scale is reported first,
        // even when the name is empty.
        if (scale < 1) {
            throw new SchemaViolationException("Decimal field '" + name + "' has scale " + scale + ", less than 1");
        }
        return field(name, Type.DECIMAL, scale, min, max);
    }

    @Override
    public Schema build() {
        // A record still open when build is called is kept; a record with no fields is accepted.
        if (recordName != null) {
            endRecord();
        }
        if (records.isEmpty()) {
            throw new SchemaViolationException("Schema has no records");
        }
        // The outer list is copied because the builder can go on adding records after build, and
        // the returned schema must not change.
        return new SchemaImpl(Collections.unmodifiableList(new ArrayList<>(records)));
    }

    private SchemaBuilder field(String name, Type type, int scale, int min, int max) {
        checkName(name);
        checkMultiplicity(min, max);
        // The name and multiplicity are checked before this test, so with no open record a bad
        // name is reported first.
        if (recordName == null) {
            throw new SchemaViolationException("Field '" + name + "' added before any record");
        }
        // Only the last field needs checking, because each earlier field passed this test when the
        // next field was added.
        if (!fields.isEmpty()) {
            final Schema.Field last = fields.get(fields.size() - 1);
            if (last.getMin() != last.getMax()) {
                throw new SchemaViolationException(
                    "Field '" + name + "' follows field '" + last.getName() + "' which has variable multiplicity");
            }
        }
        // Field names only have to be unique within the open record; two records may contain
        // fields with the same name.
        for (Schema.Field f : fields) {
            if (f.getName().equals(name)) {
                throw new SchemaViolationException("Duplicate field name '" + name + "' in record '" + recordName + "'");
            }
        }
        fields.add(new FieldImpl(name, min, max, type, scale));
        return this;
    }

    private void endRecord() {
        // The record keeps an unmodifiable view of the same list, and clearing fields leaves the
        // builder no reference through which to change it.
        records.add(new RecordImpl(recordName, recordMin, recordMax, Collections.unmodifiableList(fields)));
        recordName = null;
        fields = null;
    }

    private static void checkName(String name) {
        if (name == null || name.isEmpty()) {
            throw new SchemaViolationException("Empty name");
        }
    }

    private static void checkOccurs(int occurs) {
        if (occurs < 1) {
            throw new SchemaViolationException("Occurs " + occurs + " is less than 1");
        }
    }

    /**
     * A max of -1 means no limit. Any other max must be at least 1 and at least min: (0, -1) and
     * (3, -1) pass, while (2, 1) and (0, 0) fail.
     */
    private static void checkMultiplicity(int min, int max) {
        if (min < 0) {
            throw new SchemaViolationException("Minimum " + min + " is negative");
        }
        if (max != -1 && (max < 1 || max < min)) {
            throw new SchemaViolationException("Invalid maximum " + max + " for minimum " + min);
        }
    }

    @Immutable
    private static final class SchemaImpl implements Schema {
        private final List<Record> records;

        SchemaImpl(List<Record> records) {
            this.records = records;
        }

        @Override
        public List<Record> getRecords() {
            return records;
        }

        @Override
        public String toString() {
            return "Schema" + records;
        }
    }

    /**
     * Holds the name and multiplicity shared by records and fields.
     */
    @Immutable
    private abstract static class NodeImpl implements Schema.Node {
        private final String name;
        private final int min;
        private final int max;

        NodeImpl(String name, int min, int max) {
            this.name = name;
            this.min = min;
            this.max = max;
        }

        @Override
        public final String getName() {
            return name;
        }

        @Override
        public final int getMin() {
            return min;
        }

        @Override
        public final int getMax() {
            return max;
        }

        @Override
        public String toString() {
            // For example, name "a" with min 1 and max -1 prints as a[1..*].
            return name + '[' + min + ".." + (max == -1 ? "*" : Integer.toString(max)) + ']';
        }
    }

    @Immutable
    private static final class RecordImpl extends NodeImpl implements Schema.Record {
        private final List<Schema.Field> fields;

        RecordImpl(String name, int min, int max, List<Schema.Field> fields) {
            super(name, min, max);
            this.fields = fields;
        }

        @Override
        public List<Schema.Field> getFields() {
            return fields;
        }

        @Override
        public String toString() {
            // Appends the field list, for example r[1..1][f[0..1]:STRING].
            return super.toString() + fields;
        }
    }

    @Immutable
    private static final class FieldImpl extends NodeImpl implements Schema.Field {
        private final Type type;
        private final int scale;

        FieldImpl(String name, int min, int max, Type type, int scale) {
            super(name, min, max);
            this.type = type;
            this.scale = scale;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public int getScale() {
            return scale;
        }

        @Override
        public String toString() {
            // For example, a fixed single string field named x prints as x[1..1]:STRING.
            return super.toString() + ':' + type;
        }
    }
}
