package com.pridelia.gateway.framework;

/**
 * The handler of a streaming source service, which publishes updates through its
 * {@link Publisher} as they arrive from the source.
 */
public interface StreamingSourceHandler extends SourceHandler {
}
