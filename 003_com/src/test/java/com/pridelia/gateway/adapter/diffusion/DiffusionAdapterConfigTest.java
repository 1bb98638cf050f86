/*
 * Checks the configuration rules of the adapter's service types through addHybrid and addSink
 * without any Diffusion session. Each case either fails validation or, for local to local, builds
 * a streamer with null collaborators. The last test calls the to-remote and from-remote config
 * providers directly. It shows how a DIFFUSION_SERVER shared config is merged under the service's
 * own values, and which defaults fill in what neither gives.
 */
package com.pridelia.gateway.adapter.diffusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridelia.gateway.ServiceDefinitionImpl;
import com.pridelia.gateway.SharedConfigImpl;
import com.pridelia.gateway.adapter.diffusion.client.DiffusionClientManager;
import com.pridelia.gateway.adapter.diffusion.client.OAuthTokenProviderImpl;
import com.pridelia.gateway.adapter.diffusion.client.SessionFactoryProvider;
import com.pridelia.gateway.adapter.diffusion.config.DiffusionConfigWithOAuth;
import com.pridelia.gateway.adapter.diffusion.config.LocalToLocalConfigProvider;
import com.pridelia.gateway.adapter.diffusion.config.StreamFromRemoteConfig;
import com.pridelia.gateway.adapter.diffusion.config.StreamFromRemoteConfigProvider;
import com.pridelia.gateway.adapter.diffusion.config.StreamToRemoteConfigProvider;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriptionRegisterManager;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.MetricsHandler;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The configuration rules of the three service types, through {@link DiffusionAdapterApplication}
 * as {@code Runner} builds it; none of these needs a session.
 */
class DiffusionAdapterConfigTest {

    /**
     * A single mapper serves the providers inside the application and the direct provider calls in
     * the last test.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The remote server's settings as a DIFFUSION_SERVER shared config holds them, under the
     * diffusion key.
     */
    private static final Map<String, Object> SHARED_SERVER = Map.of(
        "diffusion", Map.of("url", "ws://localhost:8090", "principal", "admin", "password", "password"));

    /**
     * Built from real providers and client objects; none of the tests below opens a session.
     */
    private final DiffusionAdapterApplication application = new DiffusionAdapterApplication(
        new DiffusionClientManager(),
        new SessionFactoryProvider(new OAuthTokenProviderImpl()),
        new DiffusionSubscriptionRegisterManager(),
        new StreamFromRemoteConfigProvider(MAPPER),
        new StreamToRemoteConfigProvider(MAPPER),
        new LocalToLocalConfigProvider(MAPPER),
        "{}", "{}", "{}", "{}",
        MetricsHandler.INSTANCE);

    /**
     * Every service is named svc, with a fresh id and a null type. A shared config named
     * remoteServer of type DIFFUSION_SERVER is attached only when a map is given.
     */
    private static ServiceDefinition service(Map<String, Object> parameters, Map<String, Object> shared) {
        return new ServiceDefinitionImpl("svc", UUID.randomUUID(), null,
            shared == null ? null : new SharedConfigImpl("remoteServer", UUID.randomUUID(), "DIFFUSION_SERVER", shared),
            parameters);
    }

    @Test
    void localToLocalRefusesIdentityMapping() throws Exception {
        // The identity mapping <path(0)> is refused, and the message names the field.
        final InvalidConfigurationException refused = assertThrows(InvalidConfigurationException.class,
            () -> application.addHybrid(service(Map.of("topicMappingFunction", "<path(0)>"), null), null, null, null));
        assertTrue(refused.getMessage().contains("topicMappingFunction"), refused.getMessage());

        // Prefixing the same path with mirror/ is accepted, and the hybrid is built as a
        // LocalToLocalStreamer.
        assertTrue(application.addHybrid(service(Map.of("topicMappingFunction", "mirror/<path(0)>"), null),
            null, null, null) instanceof LocalToLocalStreamer);
    }

    @Test
    void remoteBoundServicesRefuseBadServerSettingsBeforeConnecting() {
        // No server at all, neither in the service nor in a shared config.
        assertRefused(Map.of("topicMappingFunction", "remote/<path(0)>"), null, "diffusion");
        // A url that is not a server url.
        assertRefused(Map.of("diffusion", Map.of("url", "tcp://localhost:8090")), null, "url");
        // A password and OAuth together.
        assertRefused(Map.of(), Map.of("diffusion", Map.of("url", "ws://localhost:8090", "password", "p",
            "oauth", Map.of("server", "http://localhost:9000/token"))), "password");
        // A blank mapping function, with the server from the shared config.
        assertRefused(Map.of("topicMappingFunction", " "), SHARED_SERVER, "topicMappingFunction");
    }

    /**
     * Expects addSink to refuse the service, with the message carrying the field name followed by
     * a colon and a space, such as "url: ", which ties each refusal to its field.
     */
    private void assertRefused(Map<String, Object> parameters, Map<String, Object> shared, String field) {
        final InvalidConfigurationException refused = assertThrows(InvalidConfigurationException.class,
            () -> application.addSink(service(parameters, shared), null, null));
        assertTrue(refused.getMessage().contains(field + ": "), refused.getMessage());
    }

    @Test
    void sharedDiffusionServerIsMeldedUnderServiceValues() throws Exception {
        // The service's own url wins key by key; the rest comes from the DIFFUSION_SERVER config.
        final DiffusionConfigWithOAuth toRemote = new StreamToRemoteConfigProvider(MAPPER).getValidatedConfig(
            service(Map.of("diffusion", Map.of("url", "ws://localhost:8091")), SHARED_SERVER)).getDiffusionConfig();
        assertEquals("ws://localhost:8091", toRemote.getUrl());
        assertEquals("admin", toRemote.getPrincipal());
        // 128 appears in neither the service map nor the shared map, so it is the recovery
        // buffer's default.
        assertEquals(128, toRemote.getRecoveryBufferSize());

        // On-demand publication needs no selector.
        final StreamFromRemoteConfig fromRemote = new StreamFromRemoteConfigProvider(MAPPER).getValidatedConfig(
            service(Map.of("onDemandPublication", Map.of("triggerTopicBranch", "remote")), SHARED_SERVER));
        // The service sets no url and no mapping function, so the url comes from the shared config
        // and the mapping falls back to <path(0)>.
        assertNull(fromRemote.getDiffusionTopicSelector());
        assertEquals("ws://localhost:8090", fromRemote.getDiffusionConfig().getUrl());
        assertEquals("<path(0)>", fromRemote.getTopicMappingFunction());
    }
}
