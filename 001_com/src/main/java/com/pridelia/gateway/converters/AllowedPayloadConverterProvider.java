package com.pridelia.gateway.converters;

import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Provider around allow list of payload converters.
 *
 */
@Immutable
public final class AllowedPayloadConverterProvider {

    /**
     * System property key to read the path to the file having a list of allowed payload converters.
     */
    public static final String ALLOWED_PAYLOAD_CONVERTORS_FILE_SYSTEM_PROPERTY =
        "gateway.allowed.payload.converters.file";

    /**
     * Filled only while the constructor runs and never changed afterwards, so lookups need no
     * locking.
     */
    private final List<String> allowedPayloadConverters = new ArrayList<>();
    private final String allowedConvertersFilePath;
    private final boolean allAllowed;

    /**
     * Initializes the instance by trying to read the file containing the list of allowed payload converters.
     *
     * @throws ApplicationInitializationException if the file was not readable.
     */
    public AllowedPayloadConverterProvider() {
        this.allowedConvertersFilePath =
            Util.getFromEnvOrSystemProps(ALLOWED_PAYLOAD_CONVERTORS_FILE_SYSTEM_PROPERTY, null);
        // With no file configured every converter name is allowed; the file path then stays null.
        if (allowedConvertersFilePath == null) {
            this.allAllowed = true;
            return;
        }
        this.allAllowed = false;
        try {
            // The file must hold a JSON array of strings, for example ["A", "B"]; an empty array
            // allows no converter at all.
            this.allowedPayloadConverters.addAll(
                new ObjectMapper()
                    .readValue(new File(allowedConvertersFilePath), new TypeReference<List<String>>() {})
            );
        } catch (IOException e) {
            // An unreadable or malformed file stops start-up rather than silently allowing
            // everything.
            throw new ApplicationInitializationException(
                "Failed to read file '" + allowedConvertersFilePath + "' containing list of allowed payload converters",
                e);
        }
    }

    boolean allows(final String payloadConverterName) {
        if (allAllowed) {
            return true;
        }
        // Matching is exact and case-sensitive; a null name matches only when the file lists null.
        return allowedPayloadConverters.contains(payloadConverterName);
    }

    String getAllowedConvertersFilePath() {
        return allowedConvertersFilePath;
    }

}
