/*
 * Serves a shared config's schema, together with its configuration text with hidden fields already
 * masked, to callers of the gateway request stream. The configuration is supplied after
 * construction by the service handler. Both the setter and the getter synchronize on this
 * instance, so a reader sees the latest value set.
 */
package com.pridelia.gateway.services.sharedconfig;

import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Request Stream for a shared config service.
 */
@ThreadSafe
final class SharedConfigRequestStream implements Gateway.RequestStream {
    private final String serviceName;
    private final String schema;
    @GuardedBy("this")
    private String configurationWithHiddenFields;

    SharedConfigRequestStream(String serviceName, String schema) {
        this.schema = schema;
        this.serviceName = serviceName;
    }

    @Override
    public synchronized void getConfiguration(Gateway.ConfigurationResponder responder) {
        // Until setConfigurationWithHiddenFields has been called there is nothing to return, so a
        // request made then fails with IllegalStateException naming the service.
        if (configurationWithHiddenFields == null) {
            throw new IllegalStateException("Configuration is not set for requestStream for '" + serviceName + "' " +
                "service");
        }
        responder.respond(schema, configurationWithHiddenFields);
    }

    synchronized void setConfigurationWithHiddenFields(String configurationWithHiddenFields) {
        this.configurationWithHiddenFields = configurationWithHiddenFields;
    }
}
