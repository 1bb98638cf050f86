package com.pridelia.gateway.adapter.rest.content;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Utility class that maps the supported content types to the mapper function to retrieve the content as a certain type
 * T.
 *
 * @param <T> the content type to be returned
 *
 */
@Immutable
public final class ContentMappings<T> {

    private ContentMappings() {
        // Construction not required
    }

    /**
     * @param objectMapper the Jackson {@link ObjectMapper}
     * @return a {@link Map} of the supported content mappings
     */
    public static <T> Map<String, ContentMapper<T>> getContentMappers(ObjectMapper objectMapper) {
        // No content types are mapped here, so every caller receives an empty, unmodifiable map
        // and any lookup against it finds nothing.
        return Collections.emptyMap();
    }

}
