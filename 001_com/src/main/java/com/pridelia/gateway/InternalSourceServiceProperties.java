package com.pridelia.gateway;

import com.pridelia.gateway.framework.SourceHandler;

/**
 * The source service properties the framework builds, with their payload converter.
 */
public interface InternalSourceServiceProperties extends SourceHandler.SourceServiceProperties {

    /**
     * @return the payload converter, or null if none was given
     */
    InternalPayloadConverter<?, ?> getPayloadConverter();
}
