/*
 * Marks String content as mapped, with its length, and passes any other object through unmapped
 * with length -1, copying the type and subtype from the caller's array.
 */
package com.pridelia.gateway.adapter.rest.content.impl;

import com.pridelia.gateway.adapter.rest.content.ContentHolder;
import com.pridelia.gateway.adapter.rest.content.ContentMapper;

/**
 * Impl of a {@link ContentMapper} that only maps string content.
 *
 */
public final class ContentMapperSimpleImpl implements ContentMapper<Object> {

    /**
     * Constructor.
     */
    public ContentMapperSimpleImpl() {
        // No implementation
    }

    @Override
    public ContentHolder<Object> apply(Object object, String[] contentTypeAndSubType) {
        // The array needs at least two entries, the type at index 0 and the subtype at index 1, or
        // this throws ArrayIndexOutOfBoundsException.
        final String type = contentTypeAndSubType[0];
        final String subType = contentTypeAndSubType[1];

        if (object instanceof String) {
            String content = (String) object;
            // The length counts UTF-16 chars, so "abc" gives 3.
            return ContentHolder.mappedContent(content, content.length(), type, subType);
        }

        return ContentHolder.unmappedContent(object, type, subType);
    }

}
