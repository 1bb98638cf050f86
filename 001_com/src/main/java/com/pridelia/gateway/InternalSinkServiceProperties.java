package com.pridelia.gateway;

import com.pridelia.gateway.framework.SinkHandler;

/**
 * The sink service properties the framework builds, with their payload converter.
 */
public interface InternalSinkServiceProperties extends SinkHandler.SinkServiceProperties {

    /**
     * @return the payload converter, or null if none was given
     */
    InternalPayloadConverter<?, ?> getPayloadConverter();
}
