/*
 * Reads the service's own application configuration and, where there is one, the shared
 * configuration. It melds the shared REST settings into the service's settings, then checks and
 * normalises the result into a RestInvokerDefinition. Validation collects every problem before it
 * throws, so a missing base URL and a bad method are reported together in one
 * InvalidConfigurationException naming the service.
 */
package com.pridelia.gateway.adapter.rest.invoker.impl;

import com.pridelia.gateway.adapter.rest.application.impl.ApplicationConfig;
import com.pridelia.gateway.adapter.rest.application.impl.ApplicationConfigReader;
import com.pridelia.gateway.adapter.rest.invoker.RestInvokerDefinition;
import com.pridelia.gateway.adapter.rest.invoker.ServiceToRestInvokerDefinitionMapper;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Maps a service to its {@link RestInvokerDefinition}: the service's REST API configuration,
 * with what it leaves unset filled from the shared configuration it refers to.
 */
@Immutable
public final class ServiceToRestInvokerDefinitionMapperImpl implements ServiceToRestInvokerDefinitionMapper {

    private static final String GET = "GET";
    private static final String POST = "POST";

    private final ObjectMapper objectMapper;

    /**
     * Constructor.
     *
     * @param objectMapper the object mapper that reads the configuration
     */
    public ServiceToRestInvokerDefinitionMapperImpl(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public RestInvokerDefinition apply(ServiceDefinition serviceDefinition) throws InvalidConfigurationException {
        final ApplicationConfig serviceConfig = ApplicationConfigReader.readService(objectMapper, serviceDefinition);
        final ApplicationConfig sharedConfig = ApplicationConfigReader.readShared(objectMapper, serviceDefinition);

        // A service with no restApi section starts from an empty RestApiConfig, so all of its REST
        // settings can come from the shared configuration.
        final RestApiConfig restApiConfig =
            serviceConfig.getRestApiConfig() == null ? new RestApiConfig() : serviceConfig.getRestApiConfig();
        // When readShared gives null, the service's own settings are used alone.
        if (sharedConfig != null) {
            restApiConfig.meld(sharedConfig.getRestApiConfig());
        }

        // Keys are configuration paths such as restApi.baseUrl; the LinkedHashMap keeps them in
        // the order the checks run.
        final Map<String, String> errors = new LinkedHashMap<>();
        if (Util.isBlank(restApiConfig.getBaseUrl())) {
            errors.put("restApi.baseUrl", "required");
        }
        // An unset method means GET; trimming and upper-casing accept " post " as POST, while the
        // error message quotes the raw configured value.
        final String method = restApiConfig.getMethod() == null ?
            GET :
            restApiConfig.getMethod().trim().toUpperCase(Locale.ROOT);
        if (!GET.equals(method) && !POST.equals(method)) {
            errors.put("restApi.method", "must be GET or POST, not '" + restApiConfig.getMethod() + "'");
        }
        if (!errors.isEmpty()) {
            throw new InvalidConfigurationException(serviceDefinition.getServiceName(), errors);
        }

        // The base URL was checked to be non-blank above, so trim cannot meet null here; a missing
        // path becomes "", and buildUri then uses the base URL alone.
        return new RestInvokerDefinition(
            serviceDefinition.getServiceName(),
            restApiConfig.getBaseUrl().trim(),
            restApiConfig.getPath() == null ? "" : restApiConfig.getPath().trim(),
            method,
            toText(restApiConfig.getHeaders()),
            toText(restApiConfig.getQueryParameters()),
            restApiConfig.getPostContent(),
            restApiConfig.getBasicAuth());
    }

    private static Map<String, String> toText(Map<String, Object> values) {
        // Numbers and booleans in the JSON configuration become their text; null values are
        // dropped.
        final Map<String, String> result = new LinkedHashMap<>();
        // Insertion order is kept, so headers and query parameters reach the request in
        // configuration order; for example, {"limit": 5, "x": null} gives {"limit": "5"}.
        values.forEach((key, value) -> {
            if (value != null) {
                result.put(key, String.valueOf(value));
            }
        });
        return result;
    }
}
