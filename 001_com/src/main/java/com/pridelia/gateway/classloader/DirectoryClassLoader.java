/*
 * Builds a URLClassLoader whose search path is every regular .jar or .zip file found by walking a
 * directory tree at any depth, with standard parent-first delegation to the given parent. The
 * constructor starts with no URLs and adds each archive through addURL during the walk. Files
 * whose URL cannot be formed, or a directory that cannot be read, are logged as warnings and do
 * not fail construction.
 */
package com.pridelia.gateway.classloader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClassLoader that can search for classes within Jar and Zip files on the filesystem.
 */
@Immutable
public final class DirectoryClassLoader extends URLClassLoader {

    private static final Logger LOG = LoggerFactory.getLogger(DirectoryClassLoader.class);

    DirectoryClassLoader(ClassLoader parent, File directoryToLoad) {
        // The empty URL array is filled by the walk below, so the loader finds extension classes
        // only once the constructor has returned.
        super(new URL[] {} , parent); //No urls added during object creation
        addDirectoryToClassloader(directoryToLoad);
    }

    private void addDirectoryToClassloader(File directoryToLoad) {
        LOG.info("Adding contents of the directory '{}' to the classloader", directoryToLoad.getAbsolutePath());
        try {
            // Files.walk recurses into subdirectories; try-with-resources closes the stream, which
            // holds open directory handles.
            try (Stream<Path> paths = Files.walk(directoryToLoad.toPath())) {
                paths
                    .filter(Files::isRegularFile) //Files only
                    .filter(path -> path.toString().endsWith(".jar") || path.toString().endsWith(".zip")) //Jars & Zips only
                    .forEach( path -> {
                        try {
                            LOG.debug("Adding file '{}' to the classloader", path);
                            addURL(path.toUri().toURL());
                        } catch(MalformedURLException e) {
                            LOG.warn("Cannot add file '{}' to the classloader", path, e);
                        }
                    });
            }
        }
        catch(SecurityException | IOException ex) {
            // A failed walk keeps any archives already added, possibly none, so classes then
            // resolve only through those and the parent.
            LOG.warn("An error occurred reading the files within the directory '{}'", directoryToLoad);
        }
    }
    
}
