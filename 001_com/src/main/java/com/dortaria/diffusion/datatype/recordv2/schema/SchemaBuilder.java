package com.dortaria.diffusion.datatype.recordv2.schema;

/**
 * Builds a {@link Schema}. Each field belongs to the record added before it. A maximum of -1 means no limit.
 * Methods throw {@link SchemaViolationException} when a rule is broken.
 */
public interface SchemaBuilder {

    /**
     * Add a record that occurs a fixed number of times.
     *
     * @param name the record name
     * @param occurs the number of occurrences
     * @return this builder
     */
    SchemaBuilder record(String name, int occurs);

    /**
     * Add a record with a variable number of occurrences.
     *
     * @param name the record name
     * @param min the minimum occurrences
     * @param max the maximum occurrences, or -1
     * @return this builder
     */
    SchemaBuilder record(String name, int min, int max);

    /**
     * Add a string field that occurs a fixed number of times.
     *
     * @param name the field name
     * @param occurs the number of occurrences
     * @return this builder
     */
    SchemaBuilder string(String name, int occurs);

    /**
     * Add a string field with a variable number of occurrences.
     *
     * @param name the field name
     * @param min the minimum occurrences
     * @param max the maximum occurrences, or -1
     * @return this builder
     */
    SchemaBuilder string(String name, int min, int max);

    /**
     * Add an integer field that occurs a fixed number of times.
     *
     * @param name the field name
     * @param occurs the number of occurrences
     * @return this builder
     */
    SchemaBuilder integer(String name, int occurs);

    /**
     * Add an integer field with a variable number of occurrences.
     *
     * @param name the field name
     * @param min the minimum occurrences
     * @param max the maximum occurrences, or -1
     * @return this builder
     */
    SchemaBuilder integer(String name, int min, int max);

    /**
     * Add a decimal field that occurs a fixed number of times.
     *
     * @param name the field name
     * @param scale the number of decimal places
     * @param occurs the number of occurrences
     * @return this builder
     */
    SchemaBuilder decimal(String name, int scale, int occurs);

    /**
     * Add a decimal field with a variable number of occurrences.
     *
     * @param name the field name
     * @param scale the number of decimal places
     * @param min the minimum occurrences
     * @param max the maximum occurrences, or -1
     * @return this builder
     */
    SchemaBuilder decimal(String name, int scale, int min, int max);

    /**
     * Build the schema.
     *
     * @return the schema
     * @throws SchemaViolationException if no record has been added
     */
    Schema build();
}
