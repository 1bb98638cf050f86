/*
 * Validates hybrid service configurations in two stages. First the base GatewayServiceValidator
 * turns the configuration string into a HybridServiceCoreConfig. Then sink and source validator
 * checks are applied to the matching parts of its framework config. The sink topic selector is
 * checked only when one is set, while the source config's custom publisher and topic properties
 * are always checked. The parsed config is returned only when every check returns normally.
 */
package com.pridelia.gateway.services.hybrid;

import com.pridelia.gateway.config.model.latest.HybridFrameworkConfig;
import com.pridelia.gateway.config.model.latest.HybridServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.SourceFrameworkConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.GatewayServiceValidator;
import com.pridelia.gateway.services.ServiceRegister;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.pridelia.gateway.services.sink.SinkServiceValidator;
import com.pridelia.gateway.services.source.SourceServiceValidator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * A validator for verifying the service definition for a {@link HybridService}.
 */
@ThreadSafe
public final class HybridServiceValidator extends GatewayServiceValidator<HybridServiceCoreConfig> {

    /**
     * Create an instance of {@link HybridServiceValidator}.
     *
     * @param secretResolvingObjectMapper The object mapper for parsing JSON with secret resolving functionality.
     * @param sharedConfigRegister Register containing all shared config.
     * @param mandatoryRegisters A list of service registers.
     */
    public HybridServiceValidator(
        final ObjectMapper secretResolvingObjectMapper,
        final SharedConfigRegister sharedConfigRegister,
        final List<ServiceRegister<?>> mandatoryRegisters
    ) {
        // The class object tells the base validator which type to parse the configuration into.
        super(
            secretResolvingObjectMapper,
            sharedConfigRegister,
            mandatoryRegisters,
            HybridServiceCoreConfig.class
        );
    }

    /**
     * Because the method is synchronized, concurrent calls on one validator run one at a time.
     */
    @Override
    public synchronized HybridServiceCoreConfig validate(
        final String serviceName,
        final String configuration,
        final String schema
    ) throws InvalidConfigurationException {

        final HybridServiceCoreConfig serviceConfiguration = super.validate(serviceName,
            configuration,
            schema);

        HybridFrameworkConfig frameworkConfig = serviceConfiguration.getFrameworkConfig();
        String diffusionTopicSelector = frameworkConfig.getHybridSinkFrameworkConfig().getDiffusionTopicSelector();

        // A null selector skips the topic check entirely; a non-null one is checked together with
        // the service name.
        if (diffusionTopicSelector != null) {
            // Validate the topic
            SinkServiceValidator.validateDiffusionTopic(serviceName, diffusionTopicSelector);
        }

        SourceFrameworkConfig sourceFrameworkConfig = frameworkConfig.getSourceFrameworkConfig();
        // Both source checks run whether or not a topic selector was present.
        SourceServiceValidator.validateCustomPublisher(serviceName, sourceFrameworkConfig);
        SourceServiceValidator.validateTopicProperties(serviceName, sourceFrameworkConfig.getTopicProperties());

        // The object returned is the one the base validator produced, unchanged by these checks.
        return serviceConfiguration;
    }
}
