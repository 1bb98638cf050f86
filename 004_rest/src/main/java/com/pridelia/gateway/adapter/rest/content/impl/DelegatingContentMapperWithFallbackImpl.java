package com.pridelia.gateway.adapter.rest.content.impl;

import com.pridelia.gateway.adapter.rest.content.ContentHolder;
import com.pridelia.gateway.adapter.rest.content.ContentMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Impl of a {@link ContentMapper} that dispatches to specific delegate mappers based on the content sub type. In the
 * event that there is no specific mapper a fallback mapper is used.
 *
 *
 * @param <T> the content type to be returned
 */
public final class DelegatingContentMapperWithFallbackImpl<T> implements ContentMapper<T> {

    private final Map<String, ContentMapper<T>> delegateMappers = new HashMap<>();
    private final ContentMapper<T> fallbackMapper;

    /**
     * Constructor.
     *
     * @param delegateMappers The delegate mappers
     * @param fallbackMapper The fallback mapper
     */
    public DelegatingContentMapperWithFallbackImpl(Map<String, ContentMapper<T>> delegateMappers,
        ContentMapper<T> fallbackMapper) {
        this.fallbackMapper = fallbackMapper;

        // Entries are copied into this instance's own map, so later changes to the caller's map do
        // not alter dispatch. Passing a null map here throws.
        this.delegateMappers.putAll(delegateMappers);
    }

    @Override
    public ContentHolder<T> apply(T object, String[] contentTypeAndSubType) {
        final String subType = contentTypeAndSubType[1];

        // Dispatch uses only the subtype, so "application/json" and "text/json" reach the same
        // delegate. A subtype with no delegate, including null, goes to the fallback mapper.
        if (delegateMappers.containsKey(subType)) {
            return delegateMappers.get(subType).apply(object, contentTypeAndSubType);
        }

        return fallbackMapper.apply(object, contentTypeAndSubType);
    }

}
