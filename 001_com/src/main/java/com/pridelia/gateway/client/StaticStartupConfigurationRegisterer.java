/*
 * Startup registerer for static mode whose final configuration is always the local file text given
 * at construction, whatever the remote configuration is.
 */
package com.pridelia.gateway.client;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.converter.LatestConfigConverter;
import com.pridelia.gateway.services.ServiceRegistersAggregator;
import com.pridelia.gateway.services.ServiceStartUpHandler;
import com.pridelia.gateway.util.Util;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class StaticStartupConfigurationRegisterer extends AbstractStartupConfigurationRegisterer {

    private final String localFileConfiguration;

    public StaticStartupConfigurationRegisterer(
            final ServiceStartUpHandler serviceStartUpHandler,
            final ServiceRegistersAggregator serviceRegistersAggregator,
            final String localFileConfiguration,
            final LatestConfigConverter latestConfigConverter,
            final ConfigRegister configRegister) {
        super(serviceStartUpHandler, serviceRegistersAggregator, latestConfigConverter, configRegister);

        // A blank local configuration, as judged by Util.isBlank, stops construction with
        // IllegalStateException, so later steps never see one.
        if (Util.isBlank(localFileConfiguration)) {
            throw new IllegalStateException("Empty configuration file passed.");
        }
        this.localFileConfiguration = localFileConfiguration;
    }

    /**
     * remoteConfiguration is ignored, even when null.
     */
    @Override
    public String getFinalConfiguration(final String remoteConfiguration) {
        return localFileConfiguration;
    }
}
