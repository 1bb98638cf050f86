/*
 * Exercises the gateway configuration pipeline against an application with one service type,
 * "source". That type marks its "token" field hidden and upgrades configurations older than
 * version 2 by renaming "host" to "hostname". setUp wires a converter chain over a secret-aware
 * mapper, and "$NAME" values in the JSON are resolved from system properties that setUp also sets.
 * The tests follow one configuration through conversion, the register, its file persister and the
 * hidden field handler, then cover schema references, per-service secret tracking, version
 * upgrades, and validation that reports every error at once.
 */
package com.pridelia.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridelia.gateway.config.ApplicationConfigProvider;
import com.pridelia.gateway.config.ApplicationConfigValidator;
import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.HiddenFieldHandler;
import com.pridelia.gateway.config.converter.GatewayApplicationConfigUpgrader;
import com.pridelia.gateway.config.converter.LatestConfigConverter;
import com.pridelia.gateway.config.converter.LatestFrameworkConfigConverter;
import com.pridelia.gateway.config.converter.LatestGatewayAppConfigConverter;
import com.pridelia.gateway.config.converter.V0FrameworkConfigConverter;
import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceConfigState;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceConfigurationMixIn;
import com.pridelia.gateway.config.model.latest.StreamingSourceConfiguration;
import com.pridelia.gateway.config.model.latest.StreamingSourceServiceCoreConfig;
import com.pridelia.gateway.config.persistence.ConfigurationFilePersister;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.services.GatewayServiceValidator;
import com.pridelia.gateway.util.JsonFileReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration rules: secrets are resolved, registered and written back as placeholders,
 * hidden fields are masked, older configurations are upgraded and invalid ones rejected.
 */
class ConfigurationRulesTest {

    /**
     * The "hidden" format marks "token" for masking under the service's application configuration.
     */
    private static final String SERVICE_SCHEMA =
        "{\"type\":\"object\",\"properties\":{\"token\":{\"type\":\"string\",\"format\":\"hidden\"}}}";

    /**
     * secretMapper is customised in setUp to resolve placeholders and record secrets; simpleMapper
     * only gets the service mix-in and is used to write and reread configuration text.
     */
    private final ObjectMapper secretMapper = new ObjectMapper();
    private final ObjectMapper simpleMapper = new ObjectMapper();
    /**
     * Receives the secrets found for each service while secretMapper reads service configuration;
     * the tests look them up by service name.
     */
    private final ConfigSecretsRegister serviceSecrets = new ConfigSecretsRegister();
    private GatewayApplication.ApplicationDetails details;
    private LatestConfigConverter converter;

    /**
     * JUnit provides a new temporary directory for each test, so persisted files do not carry over
     * between tests.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        // Version 2 of the service configuration renamed "host" to "hostname".
        details = new ApplicationDetailsBuilder()
            .addServiceType("source", ServiceMode.STREAMING_SOURCE, "a source", SERVICE_SCHEMA, (version, config) -> {
                // Works on a copy, so the map passed in is left unchanged.
                final Map<String, Object> upgraded = new HashMap<>(config);
                // A missing version counts as older than 2, so a configuration without an
                // application version is renamed too.
                if (version == null || version < 2) {
                    // remove returns the old value, so "host" moves to "hostname" in one step;
                    // with no "host" key, "hostname" is set to null.
                    upgraded.put("hostname", upgraded.remove("host"));
                }
                return upgraded;
            })
            .addSharedConfigType("credentials", "shared credentials", null)
            .build("test-app", 2);
        // serviceSecrets is the register that later assertions read for per-service placeholders;
        // the other register passed here is not inspected.
        ObjectMapperCustomizer.customize(secretMapper, details.getServiceTypes(), new SimpleModule(),
            new ConfigSecretsRegister(), serviceSecrets);
        simpleMapper.addMixIn(ServiceConfiguration.class, ServiceConfigurationMixIn.class);
        // The converter and its framework part share secretMapper, so placeholders are resolved
        // and recorded during conversion; the upgrader targets application version 2, the version
        // given to build.
        converter = new LatestConfigConverter(secretMapper,
            new LatestGatewayAppConfigConverter(
                new GatewayApplicationConfigUpgrader((InternalApplicationDetails) details), 2),
            new LatestFrameworkConfigConverter(secretMapper, V0FrameworkConfigConverter.INSTANCE));
        // The placeholders "$CONFIG_TEST_TOKEN" and "$CONFIG_TEST_PASSWORD" in the JSON resolve to
        // these values.
        System.setProperty("CONFIG_TEST_TOKEN", "s3cret");
        System.setProperty("CONFIG_TEST_PASSWORD", "pa55");
    }

    /**
     * The versions fragment is inserted exactly as given, so it must end with a comma or be empty.
     * An empty fragment leaves both version fields out, which the upgrade test treats as version
     * 0.
     */
    private static String config(String versions, String services) {
        return "{" + versions + "\"id\":\"app-1\","
            + "\"diffusion\":{\"url\":\"ws://localhost:8080\",\"principal\":\"admin\",\"password\":\"$CONFIG_TEST_PASSWORD\"},"
            + "\"services\":[" + services + "]}";
    }

    /**
     * The application text is inserted as raw JSON under config.application, with the service type
     * fixed to "source".
     */
    private static String service(String name, String application) {
        return "{\"serviceName\":\"" + name + "\",\"serviceType\":\"source\",\"config\":{\"application\":"
            + application + "}}";
    }

    @Test
    void secretsAreResolvedRegisteredWrittenBackAsPlaceholdersAndMasked() throws Exception {
        final ApplicationConfiguration configuration = converter.convert(config(
            "\"framework-version\":1,\"application-version\":2,",
            service("s1", "{\"hostname\":\"h\",\"token\":\"$CONFIG_TEST_TOKEN\",\"nested\":{\"token\":\"$CONFIG_TEST_TOKEN\"}}")));

        final ServiceConfiguration s1 = configuration.getServices().iterator().next();
        assertTrue(s1 instanceof StreamingSourceConfiguration);
        assertEquals("s3cret", s1.getConfig().getApplicationConfig().get("token"));
        assertEquals("pa55", configuration.getDiffusion().getPassword());
        // The register keeps the placeholder, not the resolved value, keyed by service name and
        // field name.
        assertEquals("$CONFIG_TEST_TOKEN", serviceSecrets.getSecretConfigs("s1").get("token"));

        final Path file = dir.resolve("configuration.json");
        // The persister writes through simpleMapper to a file in the temporary directory, which
        // the state-change check reads back.
        final ConfigRegister register = new ConfigRegister(new JsonFileReader(), secretMapper, simpleMapper,
            new ConfigurationFilePersister(file.toString(), simpleMapper));
        register.setApplicationConfiguration(configuration);
        // getConfig gives text in which resolved secrets are turned back into their placeholders,
        // both in the service config and in the top-level password.
        final String raw = register.getConfig();
        assertFalse(raw.contains("s3cret") || raw.contains("pa55"), raw);
        assertTrue(raw.contains("$CONFIG_TEST_TOKEN") && raw.contains("$CONFIG_TEST_PASSWORD"), raw);
        assertFalse(register.getRawCoreServiceConfiguration("s1", "source").contains("s3cret"));

        // A state change is persisted, placeholders included.
        register.changeServiceState("s1", "source", ServiceConfigState.PAUSED);
        // Reading the file shows what changeServiceState persisted, as opposed to what the
        // register holds in memory.
        final String saved = new String(Files.readAllBytes(file), "UTF-8");
        assertTrue(saved.contains("PAUSED") && saved.contains("$CONFIG_TEST_TOKEN") && !saved.contains("s3cret"), saved);

        // Masking runs on the placeholder text from getConfig, and the result is parsed so fields
        // can be reached by JSON Pointer.
        final JsonNode shown = simpleMapper.readTree(
            new HiddenFieldHandler(secretMapper, details).hideApplicationConfigurationHiddenFields(raw));
        // The top-level password is masked even though the service schema does not mention it.
        assertEquals(HiddenFieldHandler.HIDDEN_FIELD_REPLACEMENT, shown.at("/diffusion/password").asText());
        assertEquals(HiddenFieldHandler.HIDDEN_FIELD_REPLACEMENT,
            shown.at("/services/0/config/application/token").asText());
    }

    @Test
    void hiddenFieldsReachedThroughReferencesAreMasked() throws Exception {
        // Server is defined once and reached two ways through "$ref": as the items of an array,
        // and as a property nested in another object.
        final String schema = "{\"type\":\"object\",\"properties\":{"
            + "\"servers\":{\"type\":\"array\",\"items\":{\"$ref\":\"#/definitions/Server\"}},"
            + "\"login\":{\"type\":\"object\",\"properties\":{\"server\":{\"$ref\":\"#/definitions/Server\"}}}},"
            + "\"definitions\":{\"Server\":{\"type\":\"object\","
            + "\"properties\":{\"password\":{\"type\":\"string\",\"format\":\"hidden\"}}}}}";
        final GatewayApplication.ApplicationDetails withReferences = new ApplicationDetailsBuilder()
            .addServiceType("servers", ServiceMode.SINK, "a sink", schema)
            .build("test-app", 2);

        // hideServiceHiddenFields takes the service type name and one service's config text, with
        // the application part under "application".
        final JsonNode shown = simpleMapper.readTree(new HiddenFieldHandler(simpleMapper, withReferences)
            .hideServiceHiddenFields("servers", "{\"application\":{\"servers\":[{\"password\":\"p1\"}],"
                + "\"login\":{\"server\":{\"password\":\"p2\"}}}}"));
        assertEquals(HiddenFieldHandler.HIDDEN_FIELD_REPLACEMENT, shown.at("/application/servers/0/password").asText());
        assertEquals(HiddenFieldHandler.HIDDEN_FIELD_REPLACEMENT, shown.at("/application/login/server/password").asText());
    }

    @Test
    void validatingAServiceLeavesLaterReadsOfOtherServicesUnaffected() throws Exception {
        // Validation of s2 goes through the same secretMapper that the next call uses to read s1.
        new GatewayServiceValidator<>(secretMapper, null, List.of(), StreamingSourceServiceCoreConfig.class)
            .validate("s2", "{\"application\":{\"hostname\":\"h\"}}", "{}");

        // Showing the configuration reads every service again through the same mapper.
        new HiddenFieldHandler(secretMapper, details).hideApplicationConfigurationHiddenFields(config(
            "\"framework-version\":1,\"application-version\":2,",
            service("s1", "{\"hostname\":\"h\",\"token\":\"$CONFIG_TEST_TOKEN\"}")));

        // The read above meets the s1 token after s2 was validated; the assertion requires that
        // nothing is recorded under s2.
        assertTrue(serviceSecrets.getSecretConfigs("s2").isEmpty(), serviceSecrets.getSecretConfigs("s2").toString());
    }

    @Test
    void versionZeroConfigurationIsUpgradedToTheLatestVersions() throws Exception {
        // With no version fields, the input is upgraded from version 0, so the service passes
        // through the upgrader's rename.
        final ApplicationConfiguration configuration =
            converter.convert(config("", service("s1", "{\"host\":\"example.com\"}")));

        assertEquals(ApplicationConfiguration.LATEST_CONFIG_VERSION, configuration.getFrameworkVersion());
        assertEquals(Integer.valueOf(2), configuration.getApplicationVersion());
        final Map<String, Object> application = configuration.getServices().iterator().next().getConfig().getApplicationConfig();
        assertEquals("example.com", application.get("hostname"));
        // After the rename, "host" is gone rather than kept beside "hostname".
        assertFalse(application.containsKey("host"));

        // A configuration of a later application version than the application's is refused.
        assertThrows(IllegalArgumentException.class, () -> converter.convert(
            config("\"framework-version\":1,\"application-version\":3,", "")));
    }

    @Test
    void invalidConfigurationsAreRejectedWithEveryError() throws Exception {
        // Combines file reading, conversion through the shared converter and
        // ApplicationConfigValidator in one getAndValidate call.
        final ApplicationConfigProvider provider = new ApplicationConfigProvider(secretMapper, simpleMapper,
            new JsonFileReader(), new ApplicationConfigValidator(), converter, 2, false);

        final Path file = dir.resolve("invalid.json");
        // The file holds four faults at once: a shared config of an unregistered type, two
        // services named s1, a reference to a shared config that does not exist, and a thread pool
        // size of 0.
        Files.write(file, ("{\"framework-version\":1,\"application-version\":2,"
            + "\"sharedConfigs\":[{\"sharedConfigName\":\"c1\",\"sharedConfigType\":\"unknown\",\"config\":{}}],"
            + "\"services\":[" + service("s1", "{}") + ","
            + "{\"serviceName\":\"s1\",\"serviceType\":\"source\",\"config\":{\"sharedConfigName\":\"missing\"}}],"
            + "\"global\":{\"framework\":{\"threadPoolSize\":0}}}").getBytes("UTF-8"));
        // getAndValidate must report all four faults in one exception message rather than stop at
        // the first.
        final String message = assertThrows(ApplicationConfigurationException.class,
            () -> provider.getAndValidate(file.toString(), details.getSharedConfigTypes(), "{}")).getMessage();
        assertTrue(message.contains("threadPoolSize"), message);
        assertTrue(message.contains("unknown type 'unknown'"), message);
        assertTrue(message.contains("'s1' is not unique"), message);
        assertTrue(message.contains("unknown sharedConfig 'missing'"), message);

        // An unregistered service type on its own is also enough to fail.
        Files.write(file, config("\"framework-version\":1,\"application-version\":2,",
            "{\"serviceName\":\"x\",\"serviceType\":\"nope\",\"config\":{}}").getBytes("UTF-8"));
        assertThrows(ApplicationConfigurationException.class,
            () -> provider.getAndValidate(file.toString(), details.getSharedConfigTypes(), "{}"));

        // Without a file the defaults are used, and they are valid.
        assertEquals(ApplicationConfiguration.DEFAULT_APPLICATION_ID, provider
            .getAndValidate(dir.resolve("absent.json").toString(), details.getSharedConfigTypes(), "{}").getId());
    }
}
