/*
 * Collects payload converters and an auto-subscribe flag for a sink service and turns them into
 * sink service properties. Each converter, whether given by name with optional parameters or as an
 * instance, is resolved through the converter factory at once and appended in call order. Build
 * then combines the list into one converter, or passes null when none was added.
 */
package com.pridelia.gateway;

import com.pridelia.gateway.converters.ConverterFactory;
import com.pridelia.gateway.converters.SimplePayloadConverter;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder of {@link SinkServicePropertiesImpl}. By default a sink subscribes automatically and
 * converts no payloads.
 */
@NotThreadSafe
final class SinkServicePropertiesBuilder
    implements ServicePropertiesBuilder, SinkHandler.SinkServiceProperties.Builder {

    private final ConverterFactory theConverterFactory;
    private final List<SimplePayloadConverter<?, ?>> converters = new ArrayList<>();
    /**
     * Starts true, so a sink subscribes automatically unless autoSubscribe(false) is called before
     * build.
     */
    private boolean theAutoSubscribe = true;

    SinkServicePropertiesBuilder(ConverterFactory converterFactory) {
        theConverterFactory = converterFactory;
    }

    @Override
    public SinkHandler.SinkServiceProperties.Builder payloadConverter(String name)
        throws InvalidConfigurationException {
        // Delegates with null parameters, so a converter named here is resolved exactly as one
        // named with no parameter map.
        return payloadConverter(name, null);
    }

    @Override
    public SinkHandler.SinkServiceProperties.Builder payloadConverter(String name, Map<String, Object> parameters)
        throws InvalidConfigurationException {
        if (name == null) {
            // A converter without a name is ignored, as for source services
            return this;
        }
        converters.add(theConverterFactory.getPayloadConverter(name, parameters));
        return this;
    }

    @Override
    public SinkHandler.SinkServiceProperties.Builder payloadConverter(PayloadConverter<?, ?> converter)
        throws InvalidConfigurationException {
        // Unlike a null name, which is skipped, a null converter instance is a configuration
        // error.
        if (converter == null) {
            throw new InvalidConfigurationException("'converter' is null");
        }
        converters.add(theConverterFactory.getPayloadConverter(converter));
        return this;
    }

    @Override
    public SinkHandler.SinkServiceProperties.Builder autoSubscribe(boolean autoSubscribe) {
        theAutoSubscribe = autoSubscribe;
        return this;
    }

    @Override
    public SinkHandler.SinkServiceProperties build() throws InvalidConfigurationException {
        // The builder keeps its list after build, so later calls add to the converters already
        // collected.
        return new SinkServicePropertiesImpl(
            converters.isEmpty() ? null : InternalPayloadConverterFactory.create(converters),
            theAutoSubscribe);
    }
}
