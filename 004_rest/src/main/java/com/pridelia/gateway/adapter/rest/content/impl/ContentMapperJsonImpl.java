package com.pridelia.gateway.adapter.rest.content.impl;

import com.pridelia.gateway.adapter.rest.content.ContentHolder;
import com.pridelia.gateway.adapter.rest.content.ContentMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Impl of a {@link ContentMapper} that serialize the passed in content to a string in JSON format.
 *
 */
public final class ContentMapperJsonImpl implements ContentMapper<Object> {

    private final ObjectMapper objectMapper;

    /**
     * @param objectMapper The Jackson object mapper
     */
    public ContentMapperJsonImpl(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public ContentHolder<Object> apply(Object object, String[] contentTypeAndSubType) {
        // The array must hold the type at index 0 and the subtype at index 1; a shorter array
        // throws ArrayIndexOutOfBoundsException.
        final String type = contentTypeAndSubType[0];
        final String subType = contentTypeAndSubType[1];

        try {
            // The content is serialized to JSON text. For example, a map holding a=1 becomes
            // {"a":1} with length 7.
            String content = objectMapper.writeValueAsString(object);

            return ContentHolder.mappedContent(content, content.length(), type, subType);

        } catch (JsonProcessingException e) {
            // On a serialization failure the original object is kept unmapped with length -1
            // rather than the failure being propagated.
            return ContentHolder.unmappedContent(object, type, subType);
        }
    }

}
