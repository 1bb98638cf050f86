/*
 * Builds a user-supplied publisher from configuration: it loads the configured class through the
 * extension class loader, checks that it implements CustomPublisher, and calls its single public
 * constructor with the publisher, the configured parameters and the payload converters, as that
 * constructor's signature requires. The three accepted signatures are held in static arrays;
 * create pairs each with its argument values, and getConstructorToArgumentsPair picks whichever
 * one the class declares. Converters are built through the ConverterFactory before the constructor
 * is chosen. Every failure surfaces as an IllegalArgumentException or IllegalStateException naming
 * the class.
 */
package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.config.model.latest.CustomPublisherConfig;
import com.pridelia.gateway.config.model.latest.PayloadConverterConfiguration;
import com.pridelia.gateway.converters.ConverterFactory;
import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class to create instances of a class that implements {@link CustomPublisher} interface,
 * specified in gateway configuration file.
 *
 */
@Immutable
public final class CustomPublisherFactory {

    private static final Logger LOG = LoggerFactory.getLogger(CustomPublisherFactory.class);

    /**
     * The three signatures a custom publisher constructor may declare; getConstructor matches
     * parameter types exactly, so a constructor taking a HashMap rather than a Map matches none of
     * them.
     */
    private static final Class<?>[] DEFAULT_CONSTRUCTOR_ARGUMENT_TYPES = {Publisher.class};

    private static final Class<?>[] CONSTRUCTOR_ARGUMENT_TYPES_WITH_PARAMS =
            {Publisher.class, Map.class};

    private static final Class<?>[] CONSTRUCTOR_ARGUMENT_TYPES_WITH_PARAMS_AND_CONVERTERS =
            {Publisher.class, Map.class, Map.class};

    private final ClassLoader extDirectoryClassLoader;
    private final ConverterFactory converterFactory;

    /**
     * Constructor to create an instance of {@link CustomPublisherFactory}
     * @param extDirectoryClassLoader {@link ClassLoader} to load classes from /ext/* directory
     * @param converterFactory {@link ConverterFactory} to provide instance of converter present in configurations
     */
    public CustomPublisherFactory(ClassLoader extDirectoryClassLoader, ConverterFactory converterFactory) {
        this.extDirectoryClassLoader = extDirectoryClassLoader;
        this.converterFactory = converterFactory;
    }

    /**
     * Method to create instance of {@link CustomPublisher}
     * @param publisher {@link Publisher} to be used by custom publisher instance
     * @param customPublisherConfig {@link CustomPublisherConfig} object for service definition
     * @return {@link Publisher} instance
     * @throws IllegalArgumentException if the class cannot be found, is not a {@link CustomPublisher}
     *      or its payload converters cannot be created
     * @throws IllegalStateException if no suitable constructor exists or instantiation fails
     */
    public Publisher create(Publisher publisher, CustomPublisherConfig customPublisherConfig) {
        String className = customPublisherConfig.getClassName();
        Class<?> publisherClazz;
        try {
            // Loading with initialize set to true runs the class's static initialisers here, so an
            // error thrown by them propagates from this call rather than being caught below.
            publisherClazz = Class.forName(className, true, this.extDirectoryClassLoader);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Failed to find class for className '" + className + "'", ex);
        }

        if(!CustomPublisher.class.isAssignableFrom(publisherClazz)) {
            throw new IllegalArgumentException("Class '" + className + "' is not a subclass of "
                    + CustomPublisher.class.getName());
        }


        // Keys are array instances hashed by identity, so only these same constant arrays find an
        // entry; iteration order is not insertion order, which does not matter because at most one
        // signature can match the single public constructor.
        Map<Class<?>[], Object[]> argumentTypesToValuesMap = new HashMap<>(3);
        argumentTypesToValuesMap.put(DEFAULT_CONSTRUCTOR_ARGUMENT_TYPES, new Object[]{ publisher });

        Map<String, Object> parameters = customPublisherConfig.getParameters();
        argumentTypesToValuesMap.put(CONSTRUCTOR_ARGUMENT_TYPES_WITH_PARAMS,
                new Object[]{ publisher, parameters });

        try {
            // Converters are created even when the constructor takes only Publisher, or Publisher
            // and Map, so a converter configuration failure rejects the class whatever its
            // signature.
            argumentTypesToValuesMap.put(
                    CONSTRUCTOR_ARGUMENT_TYPES_WITH_PARAMS_AND_CONVERTERS,
                    new Object[] { publisher, parameters,
                            getPayloadConverters(customPublisherConfig.getPayloadConverters()) });
        } catch (InvalidConfigurationException ex) {
            throw new IllegalArgumentException("Failed to instantiate class '"+ className
                    + "' due to failure in payload converter instantiation", ex);
        }

        Pair<Constructor<?>, Object[]> constructorToArgumentsPair =
                getConstructorToArgumentsPair(publisherClazz, argumentTypesToValuesMap);

        // An exception thrown inside the constructor arrives wrapped in an
        // InvocationTargetException, which is then wrapped again in the IllegalStateException.
        try {
            return ((CustomPublisher)constructorToArgumentsPair.getFirst()
                    .newInstance(constructorToArgumentsPair.getSecond()));
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to instantiate class '" + className + "'", ex);
        }
    }

    private Map<String, PayloadConverter<?, ?>> getPayloadConverters(
            List<PayloadConverterConfiguration> payloadConverterConfigs)
            throws InvalidConfigurationException {

        Map<String, PayloadConverter<?, ?>> payloadConverterMap =
                new HashMap<>(payloadConverterConfigs.size());

        // Converters are keyed by configured name; with duplicate names the later entry replaces
        // the earlier one, and an empty list yields an empty map.
        for(PayloadConverterConfiguration payloadConverterConfig : payloadConverterConfigs) {
            String payloadConverterName = payloadConverterConfig.getName();
            payloadConverterMap.put(payloadConverterName,
                    converterFactory.getPayloadConverter(
                            payloadConverterName, payloadConverterConfig.getParameters()));
        }
        return payloadConverterMap;
    }

    @SuppressWarnings({ "raw", "unchecked" })
    private static Pair<Constructor<?>, Object[]> getConstructorToArgumentsPair(Class<?> clazz,
            Map<Class<?>[], Object[]> constructorArgumentTypesToValues) {
        // getConstructors returns public constructors only, so a non-public constructor neither
        // counts toward the one-constructor rule nor can be chosen.
        Constructor<?>[] constructors = clazz.getConstructors();
        String clazzName = clazz.getName();

        if (constructors.length != 1) {
            throw new IllegalStateException("Expected exactly one constructor for class " + clazzName);
        }

        // Example: for a sole constructor (Publisher, Map), the lookups for {Publisher} and
        // {Publisher, Map, Map} throw NoSuchMethodException and are logged at trace, while
        // {Publisher, Map} returns that constructor paired with {publisher, parameters}.
        for(Map.Entry<Class<?>[], Object[]> constructorArgumentTypesToValuesEntry
                : constructorArgumentTypesToValues.entrySet()) {
            Class<?>[] constructorArgumentTypes = constructorArgumentTypesToValuesEntry.getKey();
            Object[] values = constructorArgumentTypesToValuesEntry.getValue();

            try {
                return Pair.of(clazz.getConstructor(constructorArgumentTypes), values);
            } catch (NoSuchMethodException ex) {
                LOG.trace("No constructor found for class {} matching argument type {}", clazzName,
                        constructorArgumentTypes, ex);
            }
        }
        // Reached when the single public constructor has a parameter list other than the three
        // accepted ones.
        throw new IllegalStateException("No required constructor found for the provided parameters.");
    }
}
