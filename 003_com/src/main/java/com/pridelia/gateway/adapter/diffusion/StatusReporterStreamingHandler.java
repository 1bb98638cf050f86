/*
 * Combines streaming source handling with status reporting in one type.
 */
package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.framework.StreamingSourceHandler;

public interface StatusReporterStreamingHandler extends StreamingSourceHandler, StatusReporterServiceHandler {
}
