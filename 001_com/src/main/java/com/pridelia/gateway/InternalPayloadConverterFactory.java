package com.pridelia.gateway;

import com.pridelia.gateway.converters.CompositePayloadConverter;
import com.pridelia.gateway.converters.SimplePayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Makes one {@link InternalPayloadConverter} of a list of converters applied in order.
 */
@Immutable
final class InternalPayloadConverterFactory {

    private InternalPayloadConverterFactory() {
    }

    /**
     * @param converters the converters, at least one, in the order they are applied
     * @return the single converter, or a chain of them
     * @throws InvalidConfigurationException if a converter cannot take the output of the one
     *         before it
     */
    static InternalPayloadConverter<?, ?> create(List<SimplePayloadConverter<?, ?>> converters)
        throws InvalidConfigurationException {

        // An empty list is a caller error, so it throws IllegalArgumentException rather than
        // InvalidConfigurationException.
        if (converters.isEmpty()) {
            throw new IllegalArgumentException("No payload converters");
        }
        if (converters.size() == 1) {
            // A single converter is returned unchanged, without wrapping or checks.
            return converters.get(0);
        }
        for (int i = 1; i < converters.size(); i++) {
            final SimplePayloadConverter<?, ?> previous = converters.get(i - 1);
            final SimplePayloadConverter<?, ?> next = converters.get(i);
            // Each converter must accept what the one before it produces. Example: String output
            // into a CharSequence input passes, but CharSequence output into a String input fails.
            if (!next.getInputType().isAssignableFrom(previous.getOutputType())) {
                throw new InvalidConfigurationException("Payload converter '" + next.getName()
                    + "' with input type '" + next.getInputType().getName()
                    + "' cannot convert the output of '" + previous.getName()
                    + "' whose type is '" + previous.getOutputType().getName() + "'");
            }
        }
        return chain(
            converters.get(0).getInputType(),
            converters.get(converters.size() - 1).getOutputType(),
            converters.toArray(new SimplePayloadConverter<?, ?>[0]));
    }

    /**
     * The type parameters give the wildcard classes from the list names, so the composite can be
     * built with them.
     */
    private static <I, O> InternalPayloadConverter<I, O> chain(
        Class<I> inputType,
        Class<O> outputType,
        SimplePayloadConverter<?, ?>[] converters) throws InvalidConfigurationException {
        return new CompositePayloadConverter<>(inputType, outputType, converters);
    }
}
