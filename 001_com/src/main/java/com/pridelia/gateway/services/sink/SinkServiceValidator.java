/*
 * Validates sink service configuration text in two stages. First, the base validator parses the
 * text into a SinkServiceCoreConfig using the secret-resolving mapper. Then, if a Diffusion topic
 * selector is set, the Diffusion client library's selector parser checks it. A parse failure is
 * rethrown as InvalidConfigurationException, keyed by the diffusionTopicSelector field. The static
 * selector check can also be called on its own, without a full configuration.
 */
package com.pridelia.gateway.services.sink;

import com.pridelia.gateway.config.model.latest.SinkServiceCoreConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.GatewayServiceValidator;
import com.pridelia.gateway.services.ServiceRegister;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.client.Diffusion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class SinkServiceValidator extends GatewayServiceValidator<SinkServiceCoreConfig> {

    public SinkServiceValidator(
        final ObjectMapper secretResolvingObjectMapper,
        final SharedConfigRegister sharedConfigRegister,
        final List<ServiceRegister<?>> serviceRegisters) {
        super(secretResolvingObjectMapper, sharedConfigRegister, serviceRegisters, SinkServiceCoreConfig.class);
    }

    @Override
    public SinkServiceCoreConfig validate(
        String serviceName,
        String configuration,
        String schema) throws InvalidConfigurationException {
        // Base validation runs first, and any failure there throws before the selector is looked
        // at.
        final SinkServiceCoreConfig serviceConfiguration = super.validate(serviceName, configuration, schema);
        final String diffusionTopicSelector = serviceConfiguration.getFrameworkConfig().getDiffusionTopicSelector();
        // A missing selector is not checked here.
        if (diffusionTopicSelector != null) {
            validateDiffusionTopic(serviceName, diffusionTopicSelector);
        }
        return serviceConfiguration;
    }

    /**
     * Validates the Diffusion topic selector of a sink service.
     *
     * @param serviceName         to validate
     * @param diffusionTopicSelector to validate
     */
    public static void validateDiffusionTopic(final String serviceName,
        final String diffusionTopicSelector)
        throws InvalidConfigurationException {
        // Holds at most one message, since there is a single parse. toString wraps it in brackets,
        // such as "[message]".
        final List<String> errors = new ArrayList<>();

        try {
            // The parsed selector is discarded; only whether parsing throws matters.
            Diffusion.topicSelectors().parse(diffusionTopicSelector);
        } catch (NullPointerException | IllegalArgumentException ex) {
            errors.add(ex.getMessage());
        }

        if (!errors.isEmpty()) {
            // The map key names the offending config field, so the error points at the selector
            // setting rather than at the whole configuration.
            throw new InvalidConfigurationException(
                serviceName,
                Collections.singletonMap(
                    "diffusionTopicSelector",
                    errors.toString()));
        }
    }
}
