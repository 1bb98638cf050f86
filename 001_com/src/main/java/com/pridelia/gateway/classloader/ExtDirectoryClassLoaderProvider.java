/*
 * Chooses the class loader for domain classes from bootstrap configuration. With no extension
 * directory configured, it returns the calling thread's context class loader; otherwise it returns
 * a DirectoryClassLoader over that directory, with the context loader as parent. The extension
 * path is resolved against a home directory: the configured adapter home, or else the parent of
 * the location this class was loaded from. Only when no home can be found is the extension path
 * resolved on its own as a real path. An invalid adapter home or extension path raises
 * IllegalArgumentException.
 */
package com.pridelia.gateway.classloader;

import com.pridelia.gateway.config.BootstrapConfigHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.util.Optional;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider of the {@link ClassLoader} that domain classes are created with.
 * If no path is configured with property "gateway.ext.dir" then the Thread
 * context classloader is used. Otherwise, a new jar-classloader determined by
 * the configured property value is created to be used.
 *
 */
@Immutable
public final class ExtDirectoryClassLoaderProvider {

    private final static Logger LOG =
            LoggerFactory.getLogger(ExtDirectoryClassLoaderProvider.class);

    /**
     * Private so the class is used only through its static methods.
     */
    private ExtDirectoryClassLoaderProvider() {
    }

    /**
     * Provides a {@link ClassLoader} of the thread context class loader if
     * no directory is defined by configuration to contain extension Jars.
     * 
     * Otherwise the context ClassLoader is used as parent for
     * the {@link DirectoryClassLoader} made from the specified directory.
     * 
     * @param bootstrapConfigHandler Dependency
     * @return Class loader
     */
    public static ClassLoader get(BootstrapConfigHandler bootstrapConfigHandler) {

        final ClassLoader contextClassLoader =
                Thread.currentThread().getContextClassLoader();

        // Throws IllegalArgumentException for a configured path that is missing or not a
        // directory, so a bad setting fails here rather than yielding a loader with no archives.
        final File extDirectory = getExtDirectory(bootstrapConfigHandler);
        if (extDirectory == null) {
            return contextClassLoader;
        }

        // Creating the loader runs in doPrivileged so that, under a security manager, permission
        // checks use this class's protection domain and not its callers'.
        return AccessController.doPrivileged(
            new PrivilegedAction<DirectoryClassLoader>() {

                @Override
                public DirectoryClassLoader run() {
                    return new DirectoryClassLoader(
                            contextClassLoader,
                            extDirectory);
                }
            }
        );
    }

    private static File getExtDirectory(BootstrapConfigHandler bootstrapConfigHandler) {
        final String extDirectory = bootstrapConfigHandler.getExtDirectory();
        if (extDirectory == null) {
            return null;
        }
        LOG.debug("'{}' is configured with '{}'",
            "gateway.ext.dir", extDirectory);

        // The extension value may be relative to the home, e.g. home /opt/gw and value ext give
        // /opt/gw/ext; an absolute value replaces the home when resolved.
        final Optional<Path> homeDirectory = getAdapterHomePath(bootstrapConfigHandler.getAdapterHome());

        final File extDirectoryPath;
        if (homeDirectory.isPresent()) {
            // This branch only makes the path absolute and does not require it to exist; the
            // isDirectory check below catches a missing directory.
            extDirectoryPath = homeDirectory.get().resolve(extDirectory).toAbsolutePath().toFile();
        } else {
            try {
                // toRealPath requires the path to exist, so a missing directory fails here with an
                // IOException, rethrown as IllegalArgumentException.
                extDirectoryPath = Paths.get(extDirectory).toRealPath().toFile();
            }
            catch (IOException ioe) {
                throw new IllegalArgumentException("Could not locate '"
                        + "gateway.ext.dir" +"' : '" +
                        extDirectory + "'", ioe);
            }
        }
        // Also rejects an existing regular file given as the extension directory.
        if (!extDirectoryPath.isDirectory()) {
            throw new IllegalArgumentException("Specified directory'"
                + extDirectoryPath
                + "' with property '" + "gateway.ext.dir" + "' does not exist or"
                + " is not a directory.");
        }
        return extDirectoryPath;
    }

    private static Optional<Path> getAdapterHomePath(String adapterHomeDirectory) {
        if (adapterHomeDirectory == null) {
            // The parent of this class's code location becomes the home, e.g. /opt/gw/lib/gw.jar
            // gives /opt/gw/lib; a location with no parent gives an empty Optional.
            return getPathOfJarContainingThisClass()
                .map(Path::getParent);
        } else {
            try {
                return Optional.of(Paths.get(adapterHomeDirectory).toRealPath());
            } catch (IOException ioe) {
                throw new IllegalArgumentException("Could not locate '"
                    + "adapter.home" +"' : '" +
                    adapterHomeDirectory + "'", ioe);
            }
        }
    }

    private static Optional<Path> getPathOfJarContainingThisClass() {
        return getPathOfJarContainingThisClass(
            ExtDirectoryClassLoaderProvider.class
                .getProtectionDomain()
                .getCodeSource()
        );
    }

    /**
     * A null CodeSource or a location URL that is not a valid URI gives an empty Optional rather
     * than an exception, so the caller falls back to resolving the extension path alone.
     */
    static Optional<Path> getPathOfJarContainingThisClass(CodeSource codeSource) {
        try {
            if (codeSource == null) {
                return Optional.empty();
            } else {
                final URI jarPath = codeSource.getLocation().toURI();
                return Optional.of(Paths.get(jarPath).toAbsolutePath());
            }
        } catch (SecurityException | URISyntaxException ex) {
            LOG.warn("Could not locate jar containing this class", ex);
            return Optional.empty();
        }
    }
}
