package com.pridelia.gateway;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import java.util.List;

/**
 * A payload converter as the framework applies it: a named converter, or a chain of them. It
 * accepts any object and checks it against its input type, so it is a {@link PayloadConverter} of
 * {@code Object}.
 *
 * @param <I> the input type
 * @param <O> the output type
 */
public interface InternalPayloadConverter<I, O> extends PayloadConverter<Object, O> {

    /**
     * @return the type of the values the converter accepts
     */
    Class<I> getInputType();

    /**
     * @return the type of the values the converter produces
     */
    Class<O> getOutputType();

    /**
     * Converts a value.
     *
     * @param value the value, of the input type
     * @return the converted value
     * @throws PayloadConversionException if the value cannot be converted
     */
    @Override
    O convert(Object value) throws PayloadConversionException;

    /**
     * @return the names of the converters applied, in order
     */
    List<String> getNames();
}
