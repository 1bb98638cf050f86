package com.pridelia.gateway.config.persistence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ConfigurationPersister} that writes the configuration, pretty printed, to a file. The
 * file is written beside and then moved over the old one, so a reader never sees half a file.
 */
@ThreadSafe
public final class ConfigurationFilePersister implements ConfigurationPersister {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationFilePersister.class);

    private final Path file;
    private final ObjectMapper objectMapper;

    /**
     * @param configFile path of the file
     * @param objectMapper mapper used to pretty print the configuration
     */
    public ConfigurationFilePersister(String configFile, ObjectMapper objectMapper) {
        // The path is made absolute once, so the temporary file always resolves into the same
        // directory as the target.
        this.file = Paths.get(configFile).toAbsolutePath();
        this.objectMapper = objectMapper;
    }

    /**
     * Synchronized because every call writes the same ".tmp" sibling; two concurrent writers would
     * mix their contents.
     */
    @Override
    public synchronized void persist(String rawConfiguration) throws PersistenceException {
        try {
            // Parsing happens before any file is touched. Invalid JSON throws here, leaves the old
            // file unchanged and becomes a PersistenceException.
            final JsonNode node = objectMapper.readTree(rawConfiguration);
            final Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(temporary, node.toPrettyString().getBytes(StandardCharsets.UTF_8));
            // The old file is replaced only after the new content has been written in full.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            LOG.debug("Configuration saved to {}", file);
        }
        catch (IOException ex) {
            throw new PersistenceException("Failed to save configuration to " + file, ex);
        }
    }
}
