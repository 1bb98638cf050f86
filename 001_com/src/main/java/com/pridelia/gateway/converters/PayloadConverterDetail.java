/*
 * Holds what the converter library found for one converter class: its name, the class, its input
 * and output types, and up to two constructors. The library in this package builds one of these
 * per scanned class, and it also builds one with both constructors null for a converter instance
 * whose class was not registered. getMetadata asks the class for a static getMetadata result and
 * checks its name, and falls back to a description built from the two type names.
 */
package com.pridelia.gateway.converters;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see PayloadConverterLibrary
 */
@Immutable
final class PayloadConverterDetail<I, O> {
    private static final Logger LOG = LoggerFactory.getLogger(PayloadConverterDetail.class);

    private final String name;
    private final Class<?> clazz;
    private final Class<I> inputType;
    private final Class<O> outputType;
    /**
     * Set by the library to a declared constructor whose single parameter is a Map (the last one
     * seen if there are several), or null if there is none.
     */
    private final Constructor<?> argsConstructor;
    /**
     * The declared zero-parameter constructor, or null when the class has none.
     */
    private final Constructor<?> noArgsConstructor;

    PayloadConverterDetail(
        String name,
        Class<?> clazz,
        Class<I> inputType,
        Class<O> outputType,
        Constructor<?> argsConstructor,
        Constructor<?> noArgsConstructor
    ) {
        this.name = name;
        this.clazz = clazz;
        this.inputType = inputType;
        this.outputType = outputType;
        this.argsConstructor = argsConstructor;
        this.noArgsConstructor = noArgsConstructor;
    }

    String getName() {
        return name;
    }

    Class<I> getInputType() {
        return inputType;
    }

    Class<O> getOutputType() {
        return outputType;
    }

    Constructor<?> getArgsConstructor() {
        return argsConstructor;
    }

    Constructor<?> getNoArgsConstructor() {
        return noArgsConstructor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PayloadConverterDetail)) {
            return false;
        }

        final PayloadConverterDetail<?, ?> that = (PayloadConverterDetail<?, ?>) o;

        // The constructors are left out of equality, which keeps equals consistent with hashCode,
        // since hashCode hashes the same four fields.
        return name.equals(that.name)
            && clazz.equals(that.clazz)
            && inputType.equals(that.inputType)
            && outputType.equals(that.outputType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, clazz, inputType, outputType);
    }

    @Override
    public String toString() {
        return "PayloadConverterDetail{" +
            "name='" + name + '\'' +
            ", clazz=" + clazz +
            ", inputType=" + inputType +
            ", outputType=" + outputType +
            '}';
    }

    Metadata<I, O> getMetadata() {
        try {
            final Method[] declaredMethods = clazz.getDeclaredMethods();

            for (final Method method : declaredMethods) {
                // Only methods declared on the class itself are searched, so a static getMetadata
                // inherited from a superclass is not found. The first static method of that name
                // is used, and its parameters are not checked.
                if ("getMetadata".equals(method.getName()) && Modifier.isStatic(method.getModifiers())) {
                    // The method is invoked with no arguments and the receiver null, because it is
                    // static; the result is cast unchecked to the detail's type parameters.
                    final Metadata<I, O> metadata = (Metadata<I, O>) method.invoke(null);

                    // A mismatching name throws instead of falling back to the default metadata
                    // below.
                    if (!name.equals(metadata.getName())) {
                        throw new IllegalStateException(
                            "The name of the payload converter specified in the `getMetadata` method is different from the expected name of the Payload converter"
                        );
                    }
                    return metadata;
                }
            }

        } catch (InvocationTargetException | IllegalAccessException ex) {
            // The error is logged and execution continues to the default metadata.
            LOG.error(
                "Failed to invoke 'getMetadata' method of converter. Make sure this method is public and static.",
                ex
            );
        }

        // Reached when the class declares no static getMetadata or invoking it failed; the description is
        // built from simple type names, e.g. "Converts a payload of type 'String' into type
        // 'JSON'".
        return new PayloadConverterMetadataBuilder<I, O>()
            .name(name)
            .description("Converts a payload of type '" + inputType.getSimpleName() + "' into type '" +
                outputType.getSimpleName() + "'")
            .inputType(inputType)
            .outputType(outputType)
            .build();
    }
}
