package com.pridelia.gateway.converters;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;
import com.dortaria.diffusion.utils.tuple.Pair;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
public final class PayloadConverterLibrary {
    private static final Logger LOG = LoggerFactory.getLogger(PayloadConverterLibrary.class);

    /**
     * Both maps are filled only during construction and never changed afterwards.
     */
    private final Map<String, PayloadConverterDetail<?, ?>> converterDetailsByName = new HashMap<>();
    private final Map<Class<?>, PayloadConverterDetail<?, ?>> converterDetailsByClass = new HashMap<>();
    private final ClassLoader classLoader;

    /**
     * Constructor.
     * @param classLoader class loader to load classes from
     */
    public PayloadConverterLibrary(ClassLoader classLoader) {
        this.classLoader = classLoader;
        initialize();
    }

    /**
     * Constructor using the current thread's context class loader.
     */
    public PayloadConverterLibrary() {
        this(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Get converter details for the given converter name.
     * @param converterName the converter name to get converter details for
     * @return the converter details, or null if a converter of the given name
     * can't be found.
     */
    PayloadConverterDetail<?, ?> getConverterDetail(String converterName) {
        return converterDetailsByName.get(converterName);
    }

    /**
     * Get converter details for the given converter.
     * @param converter the converter instance to get converter details for
     * @return the converter details, or null if no converter details can
     * be found
     */
    PayloadConverterDetail<?, ?> getConverterDetail(PayloadConverter<?, ?> converter) {
        final Class<?> converterClass = converter.getClass();
        final PayloadConverterDetail<?, ?> detail = converterDetailsByClass.get(converterClass);

        if (detail != null) {
            return detail;
        }

        // A converter class found by neither the scan nor the lookup gets a fresh detail named
        // after its full class name, with no constructors and no registration.
        final Pair<Class<?>, Class<?>> classTypesPair = getInputOutputTypes(converterClass);
        if (classTypesPair == null) {
            return null;
        }

        return new PayloadConverterDetail<>(
            converterClass.getName(),
            converterClass,
            classTypesPair.getFirst(),
            classTypesPair.getSecond(),
            null,
            null
        );
    }

    /**
     * Initializes the converter library by scanning the classes visible to
     * the class loader to discover all available payload converters. It
     * identifies converters based on whether they are part of the
     * {@code PayloadConverter} interface hierarchy and registers them using
     * their class names or custom names specified via a static
     * {@code getName} method.
     *
     * @throws ApplicationInitializationException if two converters share
     *  the same name.
     * @throws RuntimeException if there is an invalid implementation of
     *  {@code PayloadConverter} in the classpath.
     */
    private void initialize() {
        // The scan result is closed once the map is filled; classes are loaded from it before it
        // closes.
        try(ScanResult scanResult = new ClassGraph()
            .addClassLoader(classLoader)
            .enableClassInfo()
            .scan()) {
            final ClassInfoList payloadConverters =
                scanResult.getClassesImplementing(PayloadConverter.class.getName());

            payloadConverters.forEach(classInfo -> {
                // Abstract classes and the two wrapper converters are skipped because they cannot
                // be built directly from the scan.
                if (isGenericPayloadConverter(classInfo)) {
                    return;
                }

                // Loading happens before the name is known because a custom name comes from
                // invoking a static method on the class.
                final Class<?> clazz = classInfo.loadClass();
                final String converterName = getConverterName(clazz);
                final Constructor<?>[] declaredConstructors = clazz.getDeclaredConstructors();

                Constructor<?> noArgConstructor = null;
                Constructor<?> argConstructor = null;

                for (final Constructor<?> constructor : declaredConstructors) {
                    // If several no-argument constructors were possible the last one seen wins;
                    // Java allows only one, so this holds at most one.
                    if (constructor.getParameterCount() == 0) {
                        noArgConstructor = constructor;
                        continue;
                    }
                    final Class<?>[] actualParameterTypes = constructor.getParameterTypes();
                    // Only a constructor taking exactly Map counts; a constructor with a subtype
                    // of Map or a second parameter is ignored.
                    if (constructor.getParameterCount() == 1 &&
                        actualParameterTypes[0].equals(Map.class)) {

                        // With several Map constructors the last declared one is kept after the
                        // warning.
                        if (argConstructor != null) {
                            LOG.warn(
                                "'{}' PayloadConverter has multiple constructors that requires a Map",
                                converterName
                            );
                        }
                        argConstructor = constructor;
                    }
                }

                final Pair<Class<?>, Class<?>> classTypesPair = getInputOutputTypes(clazz);
                // Converters whose type arguments cannot be resolved are left out of both maps
                // rather than failing the whole scan.
                if (classTypesPair == null) {
                    return;
                }

                // Duplicate names abort initialization; this check runs after type resolution, so
                // an excluded converter never collides.
                if (converterDetailsByName.containsKey(converterName)) {
                    throw new ApplicationInitializationException(
                        converterName +
                            " payload converter is already registered. Payload converter name must be unique."
                    );
                }

                final PayloadConverterDetail<?, ?> payloadConverterDetail =
                    new PayloadConverterDetail<>(
                        converterName,
                        clazz,
                        classTypesPair.getFirst(),
                        classTypesPair.getSecond(),
                        argConstructor,
                        noArgConstructor
                    );
                converterDetailsByName.put(converterName, payloadConverterDetail);
                converterDetailsByClass.put(clazz, payloadConverterDetail);
            });
        }
    }

    /**
     * Determines whether the specified {@code classInfo} represents
     * a generic or abstract payload converter class. This method checks if
     * the class is abstract or matches specific generic class names.
     *
     * @param classInfo the class information for the payload converter
     *                  to be evaluated.
     *
     * @return true if the class is abstract or a generic type that should be
     *         excluded from concrete payload converter consideration, false
     *         otherwise.
     */
    private boolean isGenericPayloadConverter(ClassInfo classInfo) {
        return classInfo.isAbstract() ||
            classInfo.getName().equals(SimplePayloadConverter.class.getName()) ||
            classInfo.getName().equals(CompositePayloadConverter.class.getName());
    }

    /**
     * Retrieves the name of the converter class. This method checks for a
     * static {@code getName} method within the specified class to determine
     * a custom name. If no such method is found, the class's simple name is used.
     *
     * @param clazz the class of the payload converter for which the name is to
     *              be determined.
     *
     * @return the custom name of the converter, as specified by the
     *         {@code getName} method, or the simple class name if {@code getName}
     *         is not defined.
     */
    private String getConverterName(Class<?> clazz) {
        String converterName = clazz.getSimpleName();
        try {
            final Method[] declaredMethods = clazz.getDeclaredMethods();

            for(final Method method : declaredMethods) {
                if("getName".equals(method.getName()) && Modifier.isStatic(method.getModifiers())) {
                    // Every declared method called getName is invoked and the last result wins; a
                    // null return replaces the simple name with null.
                    converterName = (String) method.invoke(null);
                }
            }

        } catch (InvocationTargetException | IllegalAccessException ex) {
            LOG.error(
                "Failed to invoke 'getName' method of converter. Make sure this method is public and static.", ex
            );
        }

        return converterName;
    }


    private Pair<Class<?>, Class<?>> getInputOutputTypes(Class<?> clazz) {
        final Type[] typeArguments = getTypeArguments(clazz);
        // Exactly two type arguments are required, for input and output; anything else fails
        // construction.
        if (typeArguments.length != 2) {
            throw new IllegalStateException(
                "Invalid implementation of " + PayloadConverter.class.getName() + " interface");
        }

        try {
            return Pair.of(
                getClass(typeArguments[0]),
                getClass(typeArguments[1])
            );
        } catch (ClassNotFoundException ex) {
            LOG.error(
                "Converter {} is excluded from the library due to a failure in identifying its input and output types.",
                clazz.getName(),
                ex
            );
            return null;
        }
    }

    private Type[] getTypeArguments(Class<?> clazz) {
        final Type[] genericInterfaces = getGenericInterfaces(clazz);

        for (final Type genericInterface : genericInterfaces) {
            // Only the first parameterized interface assignable to PayloadConverter is used, so a
            // class implementing it directly and through another interface takes whichever is
            // listed first.
            if (genericInterface instanceof ParameterizedType) {
                final ParameterizedType parameterizedType = (ParameterizedType) genericInterface;
                final Class<?> interfaceClass = (Class<?>) parameterizedType.getRawType();

                if (PayloadConverter.class.isAssignableFrom(interfaceClass)) {
                    return parameterizedType.getActualTypeArguments();
                }
            }
        }

        throw new IllegalStateException("Failed to get input and output types of the class: " + clazz.getName());
    }

    private Type[] getGenericInterfaces(Class<?> clazz) {
        final Type[] genericInterfaces =  clazz.getGenericInterfaces();

        // With no directly declared converter interface the search walks the superclass chain until a
        // parameterized superclass or a class with a converter interface is reached.
        if (Arrays.stream(clazz.getInterfaces()).noneMatch(PayloadConverter.class::isAssignableFrom)) {
            try {
                final Type genericSuperclass = clazz.getGenericSuperclass();
                if (genericSuperclass instanceof ParameterizedType) {
                    // The parameterized superclass itself is returned, so its raw type must be a
                    // PayloadConverter for the type-argument lookup to succeed.
                    return new Type[]{ clazz.getGenericSuperclass() };
                }
                return getGenericInterfaces(Class.forName(genericSuperclass.getTypeName(), true, classLoader));
            } catch (ClassNotFoundException ex) {
                throw new ApplicationInitializationException(
                    "Error occurred during auto discovery of converters",
                    ex
                );
            }
        }

        return genericInterfaces;
    }

    private Class<?> getClass(Type type) throws ClassNotFoundException {
        // For a parameterized type such as List<String> the raw class List is returned and the
        // argument is dropped.
        if (type instanceof ParameterizedType) {
            return Class.forName(((ParameterizedType) type).getRawType().getTypeName(), true, classLoader);
        }
        if (type instanceof Class<?>) {
            final Class<?> clazz = (Class<?>) type;
            // Array classes are returned as is because their type name, such as byte[], is not
            // accepted by Class.forName.
            if (clazz.isArray()) {
                return clazz;
            }
        }
        return Class.forName(type.getTypeName(), true, classLoader);
    }

    /**
     * Retrieves metadata describing all registered payload converters. This includes
     * information about the name, description, input type(s), and output type of each converter.
     *
     * @return a set of {@code Metadata} objects containing details about each
     * registered converter. Returns an empty set if no payload converters are registered.
     */
    public Set<Metadata<?, ?>> getAllConverterDetails() {
        // Metadata is built afresh on every call, invoking each converter's getMetadata again.
        return converterDetailsByName.values().stream()
            .map(PayloadConverterDetail::getMetadata)
            .collect(Collectors.toSet());
    }
}
