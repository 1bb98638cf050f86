package com.pridelia.gateway.framework;

/**
 * The handler of a hybrid service, which receives updates from Diffusion topics as a
 * {@link SinkHandler} and publishes to Diffusion topics through its {@link Publisher} as a
 * {@link SourceHandler}.
 *
 * @param <T> the type of the values the handler receives
 */
public interface HybridHandler<T> extends SinkHandler<T>, SourceHandler {
}
