package com.dortaria.diffusion.io.serialisation;

import com.dortaria.diffusion.datatype.DataTypes;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Hands out one shared instance of each serialiser class.
 * <p>
 * A serialiser is created on first request through its public constructor with the most
 * parameters. Each parameter is this context, one of the dependencies the context was created
 * with, or another serialiser (or helper) class, which is itself obtained from this context.
 */
@ThreadSafe
public final class SerialisationContext {

    /**
     * Copied at construction and searched in order, so the first dependency of a matching type
     * wins.
     */
    private final List<Object> dependencies;

    @GuardedBy("this")
    private final Map<Class<?>, Object> instances = new HashMap<>();

    /**
     * Constructor for serialisers that need no dependencies other than each other.
     */
    public SerialisationContext() {
        this(Collections.emptyList());
    }

    /**
     * Constructor.
     *
     * @param dataTypes the data types offered to serialisers of values
     */
    public SerialisationContext(DataTypes dataTypes) {
        this(Collections.singletonList(dataTypes));
    }

    private SerialisationContext(List<Object> dependencies) {
        this.dependencies = new ArrayList<>(dependencies);
    }

    /**
     * Get the shared instance of a class, creating it if need be.
     *
     * @param type the serialiser class
     * @param <S> the serialiser type
     * @return the instance
     * @throws IllegalArgumentException if the class cannot be created
     */
    public synchronized <S> S getInstance(Class<S> type) {
        return type.cast(resolve(type, new ArrayList<>()));
    }

    @GuardedBy("this")
    private Object resolve(Class<?> type, List<Class<?>> creating) {
        // The context itself satisfies a parameter of its own type, so it is never created or
        // cached.
        if (type == SerialisationContext.class) {
            return this;
        }

        final Object existing = instances.get(type);
        if (existing != null) {
            return existing;
        }

        // Checked after the cache. A match is returned without being cached.
        for (Object dependency : dependencies) {
            if (type.isInstance(dependency)) {
                return dependency;
            }
        }

        // Only concrete classes can be constructed, so an interface with no matching dependency is
        // an error.
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers()) || type.isPrimitive()) {
            throw new IllegalArgumentException("No instance of " + type.getName() + " available");
        }

        // Holds the classes on the current construction path; meeting one again means A needs B
        // needs A.
        if (creating.contains(type)) {
            throw new IllegalArgumentException("Cyclic dependency creating " + creating);
        }
        creating.add(type);

        final Object instance = create(type, creating);
        // Removed on success only. A failure abandons the list, and getInstance makes a new one on
        // each call.
        creating.remove(type);
        instances.put(type, instance);
        return instance;
    }

    @GuardedBy("this")
    private Object create(Class<?> type, List<Class<?>> creating) {
        // getConstructors returns public constructors in no fixed order, so a tie on parameter
        // count is resolved arbitrarily.
        final Constructor<?> constructor = Arrays.stream(type.getConstructors())
            .max(Comparator.comparingInt(Constructor::getParameterCount))
            .orElseThrow(() -> new IllegalArgumentException(
                type.getName() + " has no public constructor"));

        final Class<?>[] parameterTypes = constructor.getParameterTypes();
        final Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; ++i) {
            arguments[i] = resolve(parameterTypes[i], creating);
        }

        try {
            return constructor.newInstance(arguments);
        }
        catch (InvocationTargetException e) {
            // Reports the constructor's own exception as the cause, not the reflective wrapper.
            throw new IllegalArgumentException("Failed to create " + type.getName(), e.getCause());
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Failed to create " + type.getName(), e);
        }
    }

    @Override
    public String toString() {
        return "SerialisationContext " + dependencies;
    }
}
