package com.dortaria.diffusion.utils.classloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Loads the classes listed in registration resources. A registration resource lists one class
 * name a line; blank lines and text after {@code #} are ignored. Every resource of the given
 * name found by the class loader is read.
 */
public final class RegisteredImplementations {

    private RegisteredImplementations() {
        // Prevent instances
    }

    /**
     * Load the registered classes.
     *
     * @param resourceName the name of the registration resources
     * @param type the type each class must be assignable to
     * @param classLoader loads the resources and the classes
     * @return the classes in the order listed, without repeats; empty if there is no resource
     * @throws RegistrationException if a resource cannot be read, a class cannot be loaded, or a
     * class is not assignable to {@code type}
     */
    public static List<Class<?>> loadRegisteredImplementations(
        String resourceName,
        Class<?> type,
        ClassLoader classLoader) throws RegistrationException {

        final List<Class<?>> result = new ArrayList<>();
        try {
            // Every resource of this name visible to the loader is returned, e.g. one per jar.
            final Enumeration<URL> resources = classLoader.getResources(resourceName);
            while (resources.hasMoreElements()) {
                final URL url = resources.nextElement();
                // UTF-8 regardless of the platform default. The reader is closed even when a class
                // fails to load.
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {

                    for (String line; (line = reader.readLine()) != null;) {
                        // Everything from the first '#' is dropped: "a.B # note" gives "a.B".
                        final int comment = line.indexOf('#');
                        final String name =
                            (comment >= 0 ? line.substring(0, comment) : line).trim();
                        if (!name.isEmpty()) {
                            final Class<?> c = load(name, type, classLoader, url);
                            // A repeat keeps its first position, within a resource or across
                            // resources.
                            if (!result.contains(c)) {
                                result.add(c);
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            // RegistrationException from load is not an IOException, so it passes out unwrapped.
            throw new RegistrationException("Failed to read " + resourceName, e);
        }
        return result;
    }

    private static Class<?> load(String name, Class<?> type, ClassLoader classLoader, URL url) {
        final Class<?> c;
        try {
            // false leaves the class uninitialised, so registration alone runs no static
            // initialiser.
            c = Class.forName(name, false, classLoader);
        }
        catch (ClassNotFoundException | LinkageError e) {
            // LinkageError covers a class that is found but cannot be linked, such as one with a
            // missing dependency.
            throw new RegistrationException("Failed to load " + name + " registered in " + url, e);
        }
        // Checked after loading so the message can name the class, its resource and the required
        // type.
        if (!type.isAssignableFrom(c)) {
            throw new RegistrationException(
                name + " registered in " + url + " is not a " + type.getName(), null);
        }
        return c;
    }

    /**
     * Thrown if the registered classes cannot be loaded.
     */
    public static final class RegistrationException extends RuntimeException {

        private static final long serialVersionUID = -2384570263185937212L;

        /**
         * Constructor.
         *
         * @param message the detail message
         * @param cause the cause, may be null
         */
        public RegistrationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
