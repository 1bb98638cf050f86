/*
 * Rebuilds a whole application configuration at the application's latest configuration version by
 * passing each global, shared and service application-config map through an upgrade function
 * chosen by type name. The constructor gathers those functions from the application details once.
 * upgrade then reads the stored application version and hands that same version to every function,
 * so each function must itself step from that version up to the latest. Framework configs,
 * Diffusion settings, names, descriptions and states are carried over unchanged; only the
 * application-config maps and the version number change. An unknown type name aborts the whole
 * upgrade with ApplicationConfigurationException.
 */
package com.pridelia.gateway.config.converter;

import com.pridelia.gateway.InternalApplicationDetails;
import com.pridelia.gateway.InternalServiceType;
import com.pridelia.gateway.InternalSharedConfigType;
import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.pridelia.gateway.config.model.latest.GlobalConfig;
import com.pridelia.gateway.config.model.latest.HybridFrameworkConfig;
import com.pridelia.gateway.config.model.latest.HybridServiceConfiguration;
import com.pridelia.gateway.config.model.latest.HybridServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.PollingSourceConfiguration;
import com.pridelia.gateway.config.model.latest.PollingSourceFrameworkConfig;
import com.pridelia.gateway.config.model.latest.PollingSourceServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.config.model.latest.SharedConfiguration;
import com.pridelia.gateway.config.model.latest.SharedCoreConfig;
import com.pridelia.gateway.config.model.latest.SinkFrameworkConfig;
import com.pridelia.gateway.config.model.latest.SinkServiceConfiguration;
import com.pridelia.gateway.config.model.latest.SinkServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.SourceFrameworkConfig;
import com.pridelia.gateway.config.model.latest.StreamingSourceConfiguration;
import com.pridelia.gateway.config.model.latest.StreamingSourceServiceCoreConfig;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfigType;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

/**
 * Used to upgrade the whole ApplicationConfiguration.
 */
@Immutable
public final class GatewayApplicationConfigUpgrader {

    /**
     * Maps a shared-config type name to its function, which takes the stored version and the old
     * application-config map and returns the new map; it is filled in the constructor and never
     * changed afterwards.
     */
    private final Map<String, BiFunction<Integer, Map<String, Object>, Map<String, Object>>> sharedConfigUpgradeFunctionMap;
    /**
     * Same shape as the shared map, keyed by service type name and looked up with each service
     * configuration's getServiceTypeName.
     */
    private final Map<String, BiFunction<Integer, Map<String, Object>, Map<String, Object>>> serviceConfigUpgradeFunctionMap;
    /**
     * One function for the global application config; the constructor rejects null because
     * upgradeGlobalConfig calls it without a check.
     */
    private final BiFunction<Integer, Map<String, Object>, Map<String, Object>> globalConfigUpgradeFunction;
    /**
     * Written into every upgraded configuration whatever version the input carried.
     */
    private final int latestApplicationConfigurationVersion;

    public GatewayApplicationConfigUpgrader(final InternalApplicationDetails applicationDetails) {
        final List<SharedConfigType> supportedSharedConfigTypes = applicationDetails.getSharedConfigTypes();
        sharedConfigUpgradeFunctionMap = new HashMap<>(supportedSharedConfigTypes.size());
        // Each type must be an InternalSharedConfigType or the cast throws ClassCastException
        // during construction; if two types share a name, the later one's function replaces the
        // earlier.
        supportedSharedConfigTypes.forEach(
            sharedConfigType -> sharedConfigUpgradeFunctionMap.put(
                sharedConfigType.getName(),
                ((InternalSharedConfigType) sharedConfigType).getConfigUpgradeFunction()));

        final List<ServiceType> supportedServiceTypes = applicationDetails.getServiceTypes();
        serviceConfigUpgradeFunctionMap = new HashMap<>(supportedServiceTypes.size());
        // Same rule as for shared types: each must be an InternalServiceType, and on a duplicate
        // name the later function wins.
        supportedServiceTypes.forEach(
            serviceType -> serviceConfigUpgradeFunctionMap.put(
                serviceType.getName(),
                ((InternalServiceType) serviceType).getConfigUpgradeFunction()));

        latestApplicationConfigurationVersion = applicationDetails.getConfigurationVersion();

        // Fails at construction with a NullPointerException carrying this message, instead of
        // during the first upgrade.
        globalConfigUpgradeFunction = Objects.requireNonNull(
            applicationDetails.getGlobalConfigUpgradeFunction(),
            "globalConfigUpgrade function is null"
        );
    }

    /**
     * Upgrade the provided object to the latest configuration version for the application.
     *
     * @param applicationConfiguration the application configuration to upgrade
     * @return the configuration of the current application config version
     */
    public ApplicationConfiguration upgrade(final ApplicationConfiguration applicationConfiguration) {

        // Passed as-is to every function; nothing here checks it against the latest version, so an
        // input already at the latest version still goes through every function.
        final Integer currentConfigurationVersion = applicationConfiguration.getApplicationVersion();

        // Global, shared and service parts are upgraded in that order, and a result is returned
        // only if all three succeed; an unknown type in the services aborts after the global and
        // shared functions have already run.
        final GlobalConfig upgradedGlobalConfiguration = upgradeGlobalConfig(currentConfigurationVersion,
            applicationConfiguration.getGlobalConfig());
        final Set<SharedConfiguration> upgradedSharedConfigurations = upgradeSharedConfiguration(
            currentConfigurationVersion,
            applicationConfiguration.getSharedConfigs());
        final Set<ServiceConfiguration> upgradedServiceConfiguration = upgradeServiceConfiguration(
            currentConfigurationVersion,
            applicationConfiguration.getServices());
        // Example: input stored at version 2 with a latest version of 5: every function receives 2
        // and the result records 5; id, framework version and Diffusion settings are copied from
        // the input.
        return ApplicationConfiguration.builder()
            .id(applicationConfiguration.getId())
            .frameworkVersion(applicationConfiguration.getFrameworkVersion())
            .applicationVersion(latestApplicationConfigurationVersion)
            .diffusion(applicationConfiguration.getDiffusion())
            .sharedConfigs(upgradedSharedConfigurations)
            .services(upgradedServiceConfiguration)
            .globalConfig(upgradedGlobalConfiguration)
            .build();
    }

    private GlobalConfig upgradeGlobalConfig(final Integer currentConfigurationVersion,
                                             final GlobalConfig globalConfig) {
        // A missing global config stays missing and its function is not called.
        if (globalConfig == null) {
            return null;
        }

        // Handed to the function directly, so the function also receives a null map if the global
        // config holds none.
        final Map<String, Object> globalApplicationConfig = globalConfig.getGlobalApplicationConfig();
        final Map<String, Object> upgradedGlobalConfigurationMap = globalConfigUpgradeFunction.apply(
            currentConfigurationVersion,
            globalApplicationConfig);

        // Only the application part changes; the framework part is reused.
        return GlobalConfig.builder()
            .globalFrameworkConfig(globalConfig.getGlobalFrameworkConfig())
            .globalApplicationConfig(upgradedGlobalConfigurationMap)
            .build();
    }

    private Set<ServiceConfiguration> upgradeServiceConfiguration(final Integer currentConfigurationVersion,
                                                                  final Set<ServiceConfiguration> services) {
        // A null set stays null rather than becoming an empty set, so the caller can still tell
        // the two apart.
        if (services == null) {
            return null;
        }

        // Results go into a HashSet, so the input order is not kept and entries that compare equal
        // after upgrading collapse into one.
        final Set<ServiceConfiguration> upgradedServiceConfigurations = new HashSet<>(services.size());
        services.forEach(serviceConfiguration -> {
            final ServiceCoreConfiguration coreConfig =
                serviceConfiguration.getConfig();
            final String serviceTypeName = serviceConfiguration.getServiceTypeName();
            final BiFunction<Integer, Map<String, Object>, Map<String, Object>> configUpgradeFunction =
                serviceConfigUpgradeFunctionMap.get(serviceTypeName);
            // One unsupported service type makes the whole upgrade fail; entries already upgraded
            // into the new set are discarded with it.
            if (configUpgradeFunction == null) {
                throw new ApplicationConfigurationException(
                    serviceTypeName + " service type is not supported by application");
            }
            // The function runs before the mode is checked, so it is called even for a service
            // whose mode later fails.
            final Map<String, Object> upgradedServiceApplicationConfig =
                configUpgradeFunction.apply(currentConfigurationVersion,
                    coreConfig.getApplicationConfig());
            // The mode picks the concrete configuration and core-config classes; the framework
            // config is cast to that mode's type, so a mismatch throws ClassCastException, and a
            // null mode throws NullPointerException from the switch.
            switch (serviceConfiguration.getMode()) {
                case POLLING_SOURCE:
                    upgradedServiceConfigurations.add(
                        PollingSourceConfiguration.builder()
                            .name(serviceConfiguration.getName())
                            .serviceTypeName(serviceTypeName)
                            .description(serviceConfiguration.getDescription())
                            .config(
                                PollingSourceServiceCoreConfig.builder()
                                    .applicationConfig(upgradedServiceApplicationConfig)
                                    .frameworkConfig((PollingSourceFrameworkConfig) coreConfig.getFrameworkConfig())
                                    .sharedConfigName(coreConfig.getSharedConfigName())
                                    .state(coreConfig.getState())
                                    .build()
                            )
                            .build()
                    );
                    break;
                // Streaming services carry the general SourceFrameworkConfig, whereas polling
                // services need the narrower PollingSourceFrameworkConfig.
                case STREAMING_SOURCE:
                    upgradedServiceConfigurations.add(
                        StreamingSourceConfiguration.builder()
                            .name(serviceConfiguration.getName())
                            .serviceTypeName(serviceTypeName)
                            .description(serviceConfiguration.getDescription())
                            .config(
                                StreamingSourceServiceCoreConfig.builder()
                                    .applicationConfig(upgradedServiceApplicationConfig)
                                    .frameworkConfig((SourceFrameworkConfig) coreConfig.getFrameworkConfig())
                                    .sharedConfigName(coreConfig.getSharedConfigName())
                                    .state(coreConfig.getState())
                                    .build()
                            )
                            .build()
                    );
                    break;
                case SINK:
                    upgradedServiceConfigurations.add(
                        SinkServiceConfiguration.builder()
                            .name(serviceConfiguration.getName())
                            .serviceTypeName(serviceTypeName)
                            .description(serviceConfiguration.getDescription())
                            .config(
                                SinkServiceCoreConfig.builder()
                                    .applicationConfig(upgradedServiceApplicationConfig)
                                    .frameworkConfig((SinkFrameworkConfig) coreConfig.getFrameworkConfig())
                                    .sharedConfigName(coreConfig.getSharedConfigName())
                                    .state(coreConfig.getState())
                                    .build()
                            )
                            .build()
                    );
                    break;
                case HYBRID:
                    upgradedServiceConfigurations.add(
                        HybridServiceConfiguration.builder()
                            .name(serviceConfiguration.getName())
                            .serviceTypeName(serviceTypeName)
                            .description(serviceConfiguration.getDescription())
                            .config(
                                HybridServiceCoreConfig.builder()
                                    .applicationConfig(upgradedServiceApplicationConfig)
                                    .frameworkConfig((HybridFrameworkConfig) coreConfig.getFrameworkConfig())
                                    .sharedConfigName(coreConfig.getSharedConfigName())
                                    .state(coreConfig.getState())
                                    .build()
                            )
                            .build()
                    );
                    break;
                // Reached only by a mode constant not listed above, which makes the whole upgrade
                // fail.
                default:
                    throw new IllegalArgumentException("Invalid mode found for service configuration");
            }
        });
        return upgradedServiceConfigurations;
    }

    private Set<SharedConfiguration> upgradeSharedConfiguration(final Integer currentConfigurationVersion,
                                                                final Set<SharedConfiguration> sharedConfigurations) {
        // Null is returned for the same reason as for services.
        if (sharedConfigurations == null) {
            return null;
        }
        final Set<SharedConfiguration> upgradedSharedConfigurations = new HashSet<>(sharedConfigurations.size());
        sharedConfigurations.forEach(
            sharedConfiguration -> {
                final String sharedConfigTypeName = sharedConfiguration.getServiceTypeName();
                final BiFunction<Integer, Map<String, Object>, Map<String, Object>> configUpgradeFunction =
                    sharedConfigUpgradeFunctionMap.get(sharedConfigTypeName);
                // As for services, one unsupported shared type fails the whole upgrade.
                if (configUpgradeFunction == null) {
                    throw new ApplicationConfigurationException(
                        sharedConfigTypeName + " sharedConfig type is not supported by application");
                }
                // Shared configs hold no framework config or state, so only the application map is
                // rebuilt around the upgraded values.
                final Map<String, Object> upgradedSharedApplicationConfig =
                    configUpgradeFunction.apply(currentConfigurationVersion,
                        sharedConfiguration.getConfig().getApplicationConfig());
                upgradedSharedConfigurations.add(SharedConfiguration.builder()
                    .name(sharedConfiguration.getName())
                    .serviceTypeName(sharedConfigTypeName)
                    .description(sharedConfiguration.getDescription())
                    .config(
                        SharedCoreConfig.builder()
                            .applicationConfig(upgradedSharedApplicationConfig)
                            .build()
                    )
                    .build());
            });

        return upgradedSharedConfigurations;
    }
}
