/*
 * Builds converters that need configuration. The create method looks up the converter's detail in
 * the library by name, calls its Map-argument constructor by reflection with the given parameters,
 * and wraps the new instance in a SimplePayloadConverter that carries the detail's name and input
 * and output types. A missing constructor or a failed construction becomes an
 * InvalidConfigurationException.
 */
package com.pridelia.gateway.converters;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.lang.reflect.Constructor;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Factory to create parameterised converters.
 *
 *
 */
@Immutable
public final class ParameterisedConverterFactory {

    private final PayloadConverterLibrary payloadConverterLibrary;

    /**
     * Constructor.
     *
     * @param payloadConverterLibrary library of available converters in the framework.
     */
    public ParameterisedConverterFactory(final PayloadConverterLibrary payloadConverterLibrary) {
        this.payloadConverterLibrary = payloadConverterLibrary;
    }

    /**
     * Returns null for a name the library does not know, and ConverterFactoryImpl turns that null
     * into a "not found" InvalidConfigurationException.
     */
    SimplePayloadConverter<?, ?> create(final String converterName, final Map<String, Object> parameters)
        throws InvalidConfigurationException {

        final PayloadConverterDetail<?, ?> payloadConverterDetail =
            payloadConverterLibrary.getConverterDetail(converterName);
        if (payloadConverterDetail == null) {
            return null;
        }

        final PayloadConverter<?, ?> payloadConverter =
            instantiatePayloadConverter(converterName, payloadConverterDetail, parameters);

        return new SimplePayloadConverter(
            payloadConverterDetail.getName(),
            payloadConverterDetail.getInputType(),
            payloadConverterDetail.getOutputType(),
            payloadConverter);
    }

    private PayloadConverter<?, ?> instantiatePayloadConverter(
        final String converterName,
        final PayloadConverterDetail<?, ?> payloadConverterDetail,
        final Map<String, Object> parameters)
        throws InvalidConfigurationException {
        final Constructor<?> constructor = payloadConverterDetail.getArgsConstructor();
        if (constructor == null) {
            throw new InvalidConfigurationException(
                "Failed to find a constructor for '" + converterName + "' that requires a 'Map' argument");
        }

        try {
            // The whole parameters map is the constructor's single argument. Any failure is
            // rethrown with the converter name and the original cause, including an exception
            // thrown inside the converter's own constructor, which reflection wraps as an
            // InvocationTargetException.
            return (PayloadConverter<?, ?>) constructor.newInstance(parameters);
        }
        catch (final Exception e) {
            throw new InvalidConfigurationException(
                "Failed to construct the Payload converter with name '" + converterName + "'",
                e);
        }
    }
}
