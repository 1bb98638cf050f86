package com.pridelia.gateway.adapter.rest.handler;

import com.pridelia.gateway.framework.PollingSourceHandler;

/**
 * The REST API implementation of the polling source handler
 *
 */
public interface RestPollingSourceHandler extends PollingSourceHandler {
}
