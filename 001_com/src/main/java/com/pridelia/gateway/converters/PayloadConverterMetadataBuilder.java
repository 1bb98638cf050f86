package com.pridelia.gateway.converters;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Builder of the {@link Metadata} of a payload converter. The input and output types may be given
 * as raw classes of generic types, e.g. {@code ConsumerRecord.class} for
 * {@code ConsumerRecord<?, ?>}.
 *
 * @param <I> the input type of the converter
 * @param <O> the output type of the converter
 */
@NotThreadSafe
public final class PayloadConverterMetadataBuilder<I, O> {

    /**
     * Name, input type and output type stay null until set; build rejects any still null.
     * Description is optional.
     */
    private String name;
    private String description;
    private Class<I> inputType;
    private Class<O> outputType;
    /**
     * Insertion order keeps parameters in declaration order. A parameter equal to one already
     * defined is dropped. One that differs only in description, type or mandatory is kept, so one
     * name can appear twice.
     */
    private final Set<Metadata.Parameter> parameters = new LinkedHashSet<>();

    /**
     * @param converterName the name of the converter
     * @return this
     */
    public PayloadConverterMetadataBuilder<I, O> name(String converterName) {
        this.name = converterName;
        return this;
    }

    /**
     * @param converterDescription the description of the converter
     * @return this
     */
    public PayloadConverterMetadataBuilder<I, O> description(String converterDescription) {
        this.description = converterDescription;
        return this;
    }

    /**
     * @param type the input type, possibly the raw class of a generic type
     * @return this
     */
    @SuppressWarnings("unchecked")
    public PayloadConverterMetadataBuilder<I, O> inputType(Class<?> type) {
        // The cast is unchecked and erased, so no class is rejected here. A mismatch shows only
        // where the type is used as I.
        this.inputType = (Class<I>) type;
        return this;
    }

    /**
     * @param type the output type, possibly the raw class of a generic type
     * @return this
     */
    @SuppressWarnings("unchecked")
    public PayloadConverterMetadataBuilder<I, O> outputType(Class<?> type) {
        this.outputType = (Class<O>) type;
        return this;
    }

    /**
     * Declares a parameter the converter accepts.
     *
     * @param parameterName the parameter name
     * @param parameterDescription the parameter description
     * @param type the parameter type
     * @param mandatory whether the parameter must be given
     * @return this
     */
    public PayloadConverterMetadataBuilder<I, O> defineParameter(
        String parameterName,
        String parameterDescription,
        Metadata.Parameter.ParameterType type,
        boolean mandatory) {
        // Only the name is required. Description and type may be null; equals and hashCode accept
        // both.
        parameters.add(new ParameterImpl(
            Objects.requireNonNull(parameterName, "parameter name is null"), parameterDescription, type, mandatory));
        return this;
    }

    /**
     * @return the metadata
     * @throws NullPointerException if the name, input type or output type is missing
     */
    public Metadata<I, O> build() {
        // The parameters are copied, so later defineParameter calls never change metadata already
        // built and the builder can be reused. A null description becomes "", which lets equals
        // call description.equals directly.
        return new MetadataImpl<>(
            Objects.requireNonNull(name, "name is null"),
            description == null ? "" : description,
            Objects.requireNonNull(inputType, "inputType is null"),
            Objects.requireNonNull(outputType, "outputType is null"),
            Collections.unmodifiableSet(new LinkedHashSet<>(parameters)));
    }

    @Immutable
    private static final class MetadataImpl<I, O> implements Metadata<I, O> {
        private final String name;
        private final String description;
        private final Class<I> inputType;
        private final Class<O> outputType;
        private final Set<Parameter> parameters;

        MetadataImpl(String name, String description, Class<I> inputType, Class<O> outputType,
                     Set<Parameter> parameters) {
            this.name = name;
            this.description = description;
            this.inputType = inputType;
            this.outputType = outputType;
            this.parameters = parameters;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public Class<I> getInputType() {
            return inputType;
        }

        @Override
        public Class<O> getOutputType() {
            return outputType;
        }

        @Override
        public Set<Parameter> getParameters() {
            return parameters;
        }

        /**
         * Parameters compare as sets, so declaration order does not affect equality. The
         * instanceof check means no other Metadata implementation is ever equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MetadataImpl)) return false;
            final MetadataImpl<?, ?> other = (MetadataImpl<?, ?>) o;
            return name.equals(other.name) && description.equals(other.description)
                && inputType.equals(other.inputType) && outputType.equals(other.outputType)
                && parameters.equals(other.parameters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, description, inputType, outputType, parameters);
        }

        /**
         * The description is left out of the text.
         */
        @Override
        public String toString() {
            return "Metadata [name=" + name + ", inputType=" + inputType.getName()
                + ", outputType=" + outputType.getName() + ", parameters=" + parameters + "]";
        }
    }

    @Immutable
    private static final class ParameterImpl implements Metadata.Parameter {
        private final String name;
        private final String description;
        private final ParameterType type;
        private final boolean mandatory;

        ParameterImpl(String name, String description, ParameterType type, boolean mandatory) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.mandatory = mandatory;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public ParameterType getType() {
            return type;
        }

        @Override
        public boolean isMandatory() {
            return mandatory;
        }

        /**
         * The name is never null because defineParameter requires it; the description may be,
         * hence Objects.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ParameterImpl)) return false;
            final ParameterImpl other = (ParameterImpl) o;
            return name.equals(other.name) && Objects.equals(description, other.description)
                && type == other.type && mandatory == other.mandatory;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, description, type, mandatory);
        }

        @Override
        public String toString() {
            return "Parameter [name=" + name + ", type=" + type + ", mandatory=" + mandatory + "]";
        }
    }
}
