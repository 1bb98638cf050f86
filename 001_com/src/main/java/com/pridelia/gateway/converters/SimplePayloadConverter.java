package com.pridelia.gateway.converters;

import com.pridelia.gateway.InternalPayloadConverter;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class SimplePayloadConverter<I, O> implements InternalPayloadConverter<I, O> {
    private final String name;
    private final Class<I> inputType;
    private final Class<O> outputType;
    private final PayloadConverter<I, O> payloadConverter;

    /**
     * Constructor.
     * @param name name of the converter
     * @param inputType input type of the converter
     * @param outputType output type of the converter
     * @param payloadConverter wrapped payload converter
     */
    public SimplePayloadConverter(
        String name,
        Class<I> inputType,
        Class<O> outputType,
        PayloadConverter<I, O> payloadConverter
    ) {
        this.name = name;
        this.inputType = inputType;
        this.outputType = outputType;
        this.payloadConverter = payloadConverter;
    }

    /**
     * Converts the input. The {@code input} value is cast to the given input type; a failed cast
     * is reported as a {@link PayloadConversionException}.
     * @param input the value to convert.
     * @return the converted value.
     */
    @Override
    public synchronized O convert(Object input) throws PayloadConversionException {
        // The wrapped converter is called under this object's lock, so one instance converts one
        // input at a time even if the wrapped converter is not thread-safe.
        try {
            // A null input passes the cast unchanged and reaches the wrapped converter as null.
            return payloadConverter.convert(inputType.cast(input));
        }
        catch (ClassCastException ex) {
            throw new PayloadConversionException(
                "Invalid input value received in '" + name + "' converter. Expected input type is '" + inputType + "'",
                ex
            );
        }
    }

    /**
     * @return the name of the converter
     */
    public String getName() {
        return name;
    }

    /**
     * @return the input type of the converter
     */
    @Override
    public Class<I> getInputType() {
        return inputType;
    }

    /**
     * @return the output type of the converter
     */
    @Override
    public Class<O> getOutputType() {
        return outputType;
    }

    @Override
    public List<String> getNames() {
        // A simple converter answers to exactly one name.
        return Collections.singletonList(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimplePayloadConverter)) {
            return false;
        }

        final SimplePayloadConverter<?, ?> that = (SimplePayloadConverter<?, ?>) o;

        // The wrapped converter is not part of equality, so two wrappers with the same name and
        // types are equal whatever they delegate to.
        return name.equals(that.name) &&
            inputType.equals(that.inputType) &&
            outputType.equals(that.outputType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, inputType, outputType);
    }

    @Override
    public String toString() {
        return "SimplePayloadConverter [" +
            "inputType=" + inputType +
            ", outputType=" + outputType +
            ", converterName=" + name + "]";
    }

    PayloadConverter<I, O> getPayloadConverter() {
        return payloadConverter;
    }
}
