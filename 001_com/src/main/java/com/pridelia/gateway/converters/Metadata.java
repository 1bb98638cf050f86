package com.pridelia.gateway.converters;

import java.util.Set;

/**
 * Describes a converter: its name, input and output classes and the parameters it accepts.
 */
public interface Metadata<I, O> {

    String getName();

    String getDescription();

    Class<I> getInputType();

    Class<O> getOutputType();

    /**
     * A set, so each parameter should be defined once; equality of Parameter values decides
     * duplicates.
     */
    Set<Parameter> getParameters();

    /**
     * Metadata around the parameters of a converter.
     */
    interface Parameter {

        /**
         * Get the parameter key.
         *
         * @return the key.
         */
        String getName();

        /**
         * Get the parameter description.
         *
         * @return the description.
         */
        String getDescription();

        /**
         * Get the parameter type.
         *
         * @return the parameter type.
         */
        ParameterType getType();

        /**
         * Whether the parameter is mandatory.
         *
         * @return {@code true} if it is mandatory.
         */
        boolean isMandatory();

        /**
         * Capture the type of a parameter.
         */
        enum ParameterType {

            /**
             * A list of values.
             */
            LIST,

            /**
             * Free text.
             */
            STRING,

            /**
             * Numeric (without extra validation).
             */
            NUMBER,

            /**
             * Boolean value.
             */
            BOOLEAN

        }

    }

    /**
     * Fluent builder for Metadata; each setter returns the same builder so calls can be chained
     * before build().
     */
    interface Builder<I, O> {

        /**
         * Converter name.
         *
         * @param name the name of converter.
         * @return {@code this} builder.
         */
        Builder<I, O> name(String name);

        /**
         * Converter description.
         *
         * @param description the description of metadata.
         * @return {@code this} builder.
         */
        Builder<I, O> description(String description);

        /**
         * Converter input type.
         *
         * @param type the {@link Class} of input data.
         * @return {@code this} builder.
         */
        Builder<I, O> inputType(Class<I> type);

        /**
         * Converter output type.
         *
         * @param type the {@link Class} of output data.
         * @return {@code this} builder.
         */
        Builder<I, O> outputType(Class<O> type);

        /**
         * Define a parameter.
         *
         * @param name the name of the parameter.
         * @param description the description of the parameter.
         * @param type the {@link com.pridelia.gateway.converters.Metadata.Parameter.ParameterType} of the parameter.
         * @param mandatory whether the parameter is mandatory.
         * @return {@code this} builder.
         */
        Builder<I, O> defineParameter(String name, String description, Parameter.ParameterType type, boolean mandatory);

        /**
         * Construct an unmodifiable {@link Metadata}.
         *
         * @return the built metadata.
         */
        Metadata<I, O> build();

    }

}
