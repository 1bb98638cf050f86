package com.pridelia.gateway.adapter.rest.content;

import java.util.function.BiFunction;

/**
 * This functional interface is used to map the REST API response to a content type T. The function applied returns a
 * {@link ContentHolder}, which contains the mapped content. The real type of the content depends on the
 * {@code ContentMapper} implementation. The function's arguments are the content and the content type and subtype,
 * as retrieved from the HTTP invocation.
 *
 * @param <T> the content type
 *
 */
@FunctionalInterface
public interface ContentMapper<T> extends BiFunction<T, String[], ContentHolder<T>> {
}
