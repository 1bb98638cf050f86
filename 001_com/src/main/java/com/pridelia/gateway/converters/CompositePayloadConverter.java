package com.pridelia.gateway.converters;

import com.pridelia.gateway.InternalPayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link InternalPayloadConverter} implementation that combines multiple
 * {@link SimplePayloadConverter}s.
 * <p>
 * Input type of a {@link CompositePayloadConverter} is the input type of its first constituent converter and
 * output type is the output type of  its last constituent converter.
 * The output of each of the constituent converters is passed as the input to the next one.
 */
@NotThreadSafe
public final class CompositePayloadConverter<I, O> implements InternalPayloadConverter<I, O> {

    private final Class<I> inputType;
    private final Class<O> outputType;
    private final SimplePayloadConverter<?, ?>[] converters;
    private final List<String> names = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param inputType         Input type.
     * @param outputType        Output type.
     * @param converters        Array of {@link SimplePayloadConverter}s to be chained together.
     * @throws IllegalStateException if there is less than two {@link SimplePayloadConverter}s.
     * @throws InvalidConfigurationException if a problem occurs creating the {@link CompositePayloadConverter}.
     */
    public CompositePayloadConverter(
            final Class<I> inputType,
            final Class<O> outputType,
            @SuppressFBWarnings(value = "MALICIOUS_CODE") final SimplePayloadConverter<?, ?>[] converters)
            throws InvalidConfigurationException {
        // A single converter would need no chaining, so fewer than two is rejected before any
        // field is set.
        if (converters.length < 2) {
            throw new IllegalStateException("At least two converters are required to create a composite converter.");
        }
        // The caller's array is kept as is, so changing it afterwards changes this chain.
        this.converters = converters;
        this.inputType = inputType;
        this.outputType = outputType;
        this.names.addAll(
            Arrays.stream(converters)
                .map(SimplePayloadConverter::getName)
                .collect(Collectors.toList()));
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
    public O convert(final Object value) throws PayloadConversionException {
        // Each stage receives the previous stage's output, so stage order must match the input and
        // output types; a stage failure ends the chain with its PayloadConversionException.
        Object convertedValue = converters[0].convert(value);
        for (int i = 1; i < converters.length; ++i) {
            convertedValue = converters[i].convert(convertedValue);
        }
        try {
            // The declared output type is checked only here, after every stage has run; a null
            // result passes the cast.
            return outputType.cast(convertedValue);
        }
        catch (final ClassCastException e) {
            throw new IllegalStateException(
                "Output type of converted value is not as expected, which is '" + outputType + "'", e);
        }
    }
    @Override
    public List<String> getNames() {
        // A copy is returned so callers cannot alter the stored names.
        return new ArrayList<>(names);
    }

    @Override
    public String toString() {
        return "CompositePayloadConverter [inputType=" +
                inputType +
                ", outputType=" +
                outputType +
                ", converterNames=" +
                names +
                "]";
    }

}
