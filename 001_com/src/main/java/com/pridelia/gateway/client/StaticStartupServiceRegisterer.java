package com.pridelia.gateway.client;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.converter.LatestConfigConverter;
import com.pridelia.gateway.services.ServiceRegistersAggregator;
import com.pridelia.gateway.services.ServiceStartUpHandler;
import com.pridelia.gateway.util.Util;

import net.jcip.annotations.NotThreadSafe;

/**
 * Performs static service registration i.e. the local static file from the file system was used at application startup.
 */

@NotThreadSafe
public final class StaticStartupServiceRegisterer extends AbstractStartupServiceRegisterer {

    private final String localFileConfiguration;

    /**
     * Constructor.
     *
     * @param serviceStartUpHandler the instance of {@link ServiceStartUpHandler} to use.
     * @param serviceRegistersAggregator the instance of {@link ServiceRegistersAggregator} to use.
     * @param localFileConfiguration the static configuration.
     * @param latestConfigConverter the {@link LatestConfigConverter} to be used to convert old deprecated
     * configuration format to a supported configuration file format.
     * @param configRegister the instance of {@link ConfigRegister} to use.
     * @throws IllegalStateException if {@code localFileConfiguration} is blank.
     */
    public StaticStartupServiceRegisterer(
            ServiceStartUpHandler serviceStartUpHandler,
            ServiceRegistersAggregator serviceRegistersAggregator,
            String localFileConfiguration,
            LatestConfigConverter latestConfigConverter,
            ConfigRegister configRegister) {
        super(
                serviceStartUpHandler,
                serviceRegistersAggregator,
                latestConfigConverter,
                configRegister);

        // Fails at construction so that a blank file is never registered; the remote configuration
        // cannot stand in for it later.
        if (Util.isBlank(localFileConfiguration)) {
            throw new IllegalStateException("Empty configuration file passed.");
        }

        this.localFileConfiguration = localFileConfiguration;
    }

    /**
     * The remote configuration is ignored, so the local file always wins in static mode, even when
     * the remote one differs.
     */
    @Override
    public String getFinalConfiguration(String remoteConfiguration) {
        return localFileConfiguration;
    }

}
