package com.pridelia.gateway.converters;

import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to construct converters based on the available {@link PayloadConverterLibrary} and the list of allowed
 * converters available through {@link AllowedPayloadConverterProvider}.
 */
@ThreadSafe
public final class ConverterFactoryImpl implements ConverterFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ConverterFactoryImpl.class);

    /**
     * The two factories share one library: a null parameter map selects the non-parameterised one,
     * any map, even empty, selects the parameterised one.
     */
    private final ParameterisedConverterFactory parameterisedConverterFactory;
    private final NonParameterisedConverterFactory nonParameterisedConverterFactory;
    private final PayloadConverterLibrary payloadConverterLibrary;
    private final AllowedPayloadConverterProvider allowedPayloadConverterProvider;

    /**
     * Constructor.
     *
     * @param parameterisedConverterFactory factory to create parameterized converters.
     * @param nonParameterisedConverterFactory factory to create non-parameterized converters.
     * @param payloadConverterLibrary library of available converters in the framework
     * @param allowedPayloadConverterProvider allowed conversion.
     */
    public ConverterFactoryImpl(
        final ParameterisedConverterFactory parameterisedConverterFactory,
        final NonParameterisedConverterFactory nonParameterisedConverterFactory,
        final PayloadConverterLibrary payloadConverterLibrary,
        final AllowedPayloadConverterProvider allowedPayloadConverterProvider) {

        this.parameterisedConverterFactory = parameterisedConverterFactory;
        this.nonParameterisedConverterFactory = nonParameterisedConverterFactory;
        this.payloadConverterLibrary = payloadConverterLibrary;
        this.allowedPayloadConverterProvider = allowedPayloadConverterProvider;
    }

    /**
     * Obtain a {@link SimplePayloadConverter} instance which can convert an input object to an output object.
     *
     * @param payloadConverterName String used to identify a converter.
     * @param parameters {@link Map} of parameters setup for this converter.
     * @return A constructed simple converter.
     * @throws InvalidConfigurationException if a problem occurs while obtaining a converter.
     */
    @Override
    public SimplePayloadConverter<?, ?> getPayloadConverter(
        final String payloadConverterName,
        final Map<String, Object> parameters)
            throws InvalidConfigurationException {

        // The allow list is checked by name before any converter is looked up or constructed, so a
        // disallowed name never triggers reflective instantiation.
        checkIfConverterIsAllowed(payloadConverterName);
        final SimplePayloadConverter<?, ?> payloadConverter;
        if (parameters == null) {
            LOG.debug("Initializing payload converter {} with default parameters", payloadConverterName);
            payloadConverter = nonParameterisedConverterFactory.getPayloadConverter(payloadConverterName);
        }
        else {
            LOG.debug("Initializing payload converter {} with passed parameters", payloadConverterName);
            payloadConverter = parameterisedConverterFactory.create(payloadConverterName, parameters);
        }

        // Both factories return null for an unknown name, which becomes a configuration error here
        // rather than a later null dereference.
        if (payloadConverter == null) {
            throw new InvalidConfigurationException("Payload converter '" + payloadConverterName + "' not found");
        }
        return payloadConverter;
    }

    /**
     * Obtain a {@link SimplePayloadConverter} which can convert a given object to a Diffusion topic value using the
     * storage type in {@link TopicType}.
     *
     * @param topicType {@link TopicType} storage type to convert to.
     * @return Converter which converts to the given Diffusion topic type.
     */
    @Override
    public SimplePayloadConverter<?, ?> getConverterToConvertToDiffusionTopic(final TopicType topicType) {
        // The returned converter is dereferenced for the check, so a topic type with no built-in
        // converter fails here with a NullPointerException.
        final SimplePayloadConverter<?, ?> converter =
            NonParameterisedConverterFactory.getConverterToConvertToDiffusionTopic(topicType);
        // Built-in converters go through the same allow list, so a configured file must also list
        // names such as "$Object_to_JSON".
        checkIfConverterIsAllowed(converter.getName());
        return converter;
    }

    /**
     * Obtain a {@link SimplePayloadConverter} which can convert from a Diffusion topic value to an object using the
     * given storage type in {@link TopicType}.
     *
     * @param topicType {@link TopicType} storage type to convert from.
     * @return Converter which converts from the given Diffusion topic type.
     */
    @Override
    public SimplePayloadConverter<?, ?> getConverterToConvertFromDiffusionTopic(final TopicType topicType) {
        final SimplePayloadConverter<?, ?> converter =
            NonParameterisedConverterFactory.getConverterToConvertFromDiffusionTopic(topicType);
        // Every identity converter for STRING, INT64 and DOUBLE shares the name
        // "WYGIWYGConverter", so one allow-list entry covers all three.
        checkIfConverterIsAllowed(converter.getName());
        return converter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SimplePayloadConverter<?, ?> getPayloadConverter(final PayloadConverter<?, ?> converter) throws
        InvalidConfigurationException {

        // The lookup is by the converter instance itself, and this path never consults the allow
        // list.
        final PayloadConverterDetail<?, ?> converterDetail =
            payloadConverterLibrary.getConverterDetail(converter);

        if (converterDetail == null) {
            throw new InvalidConfigurationException(
                "Passed converter type: '" +
                converter.getClass().getName() +
                "' is not registered in the framework");
        }

        final String converterName = converterDetail.getName();

        return new SimplePayloadConverter(
            converterName,
            converterDetail.getInputType(),
            converterDetail.getOutputType(),
            converter);
    }

    private void checkIfConverterIsAllowed(final String payloadConverterName) {
        if (!allowedPayloadConverterProvider.allows(payloadConverterName)) {
            // Thrown as an initialisation error, not an InvalidConfigurationException, so callers
            // catching only the latter will not handle it.
            throw new ApplicationInitializationException(
                "Payload converter '" +
                    payloadConverterName +
                    "' is not allowed to be used." +
                    " To allow it, ensure that the converter is in the classpath and "
                    + "update the allowed converters in '"
                    + allowedPayloadConverterProvider.getAllowedConvertersFilePath() + "' file");
        }
    }
}
