package com.pridelia.gateway;

/**
 * Marks the service properties builders made by the framework, whose products are the internal
 * property types.
 */
interface ServicePropertiesBuilder {
}
