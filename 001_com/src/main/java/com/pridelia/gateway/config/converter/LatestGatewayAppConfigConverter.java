package com.pridelia.gateway.config.converter;

import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the gateway's {@link ApplicationConfiguration}
 */
@Immutable
public final class LatestGatewayAppConfigConverter {
    private static final Logger LOG = LoggerFactory.getLogger(LatestGatewayAppConfigConverter.class);

    private final GatewayApplicationConfigUpgrader gatewayApplicationConfigUpgrader;
    /**
     * This is supplied by the caller; versions below it are upgraded, an equal version passes
     * through, and a higher version is rejected.
     */
    private final int latestApplicationConfigVersion;

    public LatestGatewayAppConfigConverter(
            GatewayApplicationConfigUpgrader gatewayApplicationConfigUpgrader,
            int latestApplicationConfigVersion
    ) {
        this.gatewayApplicationConfigUpgrader = gatewayApplicationConfigUpgrader;
        this.latestApplicationConfigVersion = latestApplicationConfigVersion;
    }

    /**
     * Upgrades the gateway's {@link ApplicationConfiguration} to the latest version if the current passed
     * configuration's version is not equal to the latest available application config version, throws an
     * {@link IllegalArgumentException} if the configuration is beyond the latest version
     *
     * @param applicationConfiguration gateway {@link ApplicationConfiguration}
     * @return upgraded {@link ApplicationConfiguration}
     */
    public ApplicationConfiguration convert(ApplicationConfiguration applicationConfiguration) {
        // A null version means none was declared, and such configurations are always sent through
        // the upgrader.
        final Integer currentApplicationVersion = applicationConfiguration.getApplicationVersion();
        if (currentApplicationVersion == null
                || currentApplicationVersion < latestApplicationConfigVersion
        ) {
            LOG.debug(
                    "Upgrading application configuration to '{}' version", latestApplicationConfigVersion);
            return gatewayApplicationConfigUpgrader.upgrade(applicationConfiguration);
        } else if (currentApplicationVersion == latestApplicationConfigVersion) {
            return applicationConfiguration;
        } else {
            throw new IllegalArgumentException(
                    "application-version '" + currentApplicationVersion + "' is not supported");
        }
    }
}
