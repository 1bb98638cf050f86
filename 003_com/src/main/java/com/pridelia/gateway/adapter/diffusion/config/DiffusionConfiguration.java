/*
 * Holds the connection settings for a remote Diffusion server as Jackson binds them from
 * configuration, and exposes them through the DiffusionConfigWithOAuth getters. The url,
 * principal, password and oauth fields have no initialiser and stay null when absent. The other
 * fields start with defaults, and JsonInclude NON_NULL leaves null fields out of serialised
 * output. Annotations also drive a generated JSON schema and bean-validation minimums. Equality
 * and hashing cover all eleven fields, so two instances match only when every setting, including
 * the password and the OAuth section, is equal.
 */
package com.pridelia.gateway.adapter.diffusion.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaFormat;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.Min;

import net.jcip.annotations.ThreadSafe;

/**
 * Configuration for session creation.
 */
@ThreadSafe
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiffusionConfiguration implements DiffusionConfigWithOAuth {

    /**
     * This value is a boxed Long so it can initialise the Long field directly. The 5000 here must
     * be kept in step by hand with the literal defaultValue string on reconnectIntervalMs.
     */
    public static final Long DEFAULT_RECONNECT_INTERVAL_MS = 5000L;

    @JsonPropertyDescription("URL of the remote server to which the application connects. e.g., ws://localhost:8080")
    @SuppressFBWarnings("JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String url;

    @JsonPropertyDescription("Principal used to connect to the remote Diffusion server. " +
        "The associated role should have 'TOPIC_CONTROL' permission.")
    @SuppressFBWarnings("JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String principal;

    /**
     * The field is bound under PASSWORD_PROPERTY, the same key that validation uses in its error
     * map. The schema format "hidden" is emitted for this field in the generated schema.
     */
    @JsonProperty(PASSWORD_PROPERTY)
    @JsonPropertyDescription("Password to be used to connect to remote Diffusion server.")
    @JsonSchemaFormat("hidden")
    @SuppressFBWarnings("JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String password;

    @JsonProperty(defaultValue = "5000")
    @JsonPropertyDescription("The timeout duration in milliseconds used when attempting to reconnect.")
    @Min(1)
    private final Long reconnectIntervalMs = DEFAULT_RECONNECT_INTERVAL_MS;

    /**
     * Integer.MAX_VALUE equals 2147483647, the literal given as defaultValue, and the value may
     * not fall below 1024.
     */
    @JsonProperty(defaultValue = "2147483647")
    @JsonPropertyDescription("Maximum message size used to create a session factory. Defaults to Integer.MAX_VALUE.")
    @Min(1024)
    private final Integer maximumMessageSize = Integer.MAX_VALUE;

    @JsonProperty(defaultValue = "10000")
    @JsonPropertyDescription("Maximum queue size used when creating a Diffusion session. Defaults to 10000.")
    @Min(1)
    private final Integer maximumQueueSize = 10000;

    /**
     * 512 * 1024 = 524288 bytes, the figure written in defaultValue. The input and output buffers
     * share this default and the 1024-byte minimum.
     */
    @JsonProperty(defaultValue = "524288")
    @JsonPropertyDescription("Input buffer size (in bytes) used when creating a Diffusion session. Defaults to 512KiB.")
    @Min(1024)
    private final Integer inputBufferSize = 512 * 1024;

    @JsonProperty(defaultValue = "524288")
    @JsonPropertyDescription("Output buffer size (in bytes) used when creating a Diffusion session. Defaults to 512KiB.")
    @Min(1024)
    private final Integer outputBufferSize = 512 * 1024;

    /**
     * Same default as the framework's own Diffusion configuration: 128.
     */
    @JsonProperty(defaultValue = "128")
    @JsonPropertyDescription("Recovery buffer size for messages retained while the session is disconnected " +
        "and published once it reconnects. Defaults to 128; 0 disables buffering.")
    @Min(0)
    private final Integer recoveryBufferSize = 128;

    /**
     * With merge = false, the generated schema for this map is replaced outright by an object type
     * whose additional properties are unconstrained. The default is Collections.emptyMap(), which
     * is immutable.
     */
    @JsonPropertyDescription("User-defined properties used when connecting a session.")
    @JsonSchemaInject(
            json = "{\n" +
                "      \"type\" : \"object\",\n" +
                "      \"additionalProperties\" : {},\n" +
                "      \"description\" : \"User-defined properties used when connecting a session.\"\n" +
                "    }",
            merge = false)
    private final Map<String, String> properties = Collections.emptyMap();

    /**
     * This field is keyed by OAUTH_CONFIG_PROPERTY and is null when absent. SessionFactoryProvider
     * tests that null to choose between a token and the password.
     */
    @JsonProperty(OAUTH_CONFIG_PROPERTY)
    @JsonPropertyDescription("OAuth server details to use to fetch authentication token from an OAuth server. " +
        "The OAuth token will be used to establish a session with the remote Diffusion server.")
    private OAuthConfig oauth;

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public Long getReconnectIntervalMs() {
        return reconnectIntervalMs;
    }

    @Override
    public Integer getMaximumMessageSize() {
        return maximumMessageSize;
    }

    @Override
    public Integer getMaximumQueueSize() {
        return maximumQueueSize;
    }

    @Override
    public Integer getInputBufferSize() {
        return inputBufferSize;
    }

    @Override
    public Integer getOutputBufferSize() {
        return outputBufferSize;
    }

    @Override
    public Integer getRecoveryBufferSize() {
        return recoveryBufferSize;
    }

    @Override
    public Map<String, String> getProperties() {
        // The held map itself is returned, not a copy.
        return properties;
    }

    @Override
    public OAuthConfig getOAuth() {
        return oauth;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also admits subclasses, because this class is not final.
        if (!(o instanceof DiffusionConfiguration)) {
            return false;
        }
        DiffusionConfiguration that = (DiffusionConfiguration) o;
        // Objects.equals treats two nulls as equal, so url or oauth left unset on both sides still
        // matches.
        return Objects.equals(url, that.url) &&
            Objects.equals(principal, that.principal) &&
            Objects.equals(password, that.password) &&
            Objects.equals(reconnectIntervalMs, that.reconnectIntervalMs) &&
            Objects.equals(maximumMessageSize, that.maximumMessageSize) &&
            Objects.equals(maximumQueueSize, that.maximumQueueSize) &&
            Objects.equals(inputBufferSize, that.inputBufferSize) &&
            Objects.equals(outputBufferSize, that.outputBufferSize) &&
            Objects.equals(recoveryBufferSize, that.recoveryBufferSize) &&
            Objects.equals(properties, that.properties) &&
            Objects.equals(oauth, that.oauth);
    }

    @Override
    public int hashCode() {
        // Objects.hash covers the same fields as equals, so equal instances always produce equal
        // hashes.
        return Objects.hash(
            url,
            principal,
            password,
            reconnectIntervalMs,
            maximumMessageSize,
            maximumQueueSize,
            inputBufferSize,
            outputBufferSize,
            recoveryBufferSize,
            properties,
            oauth
        );
    }
}
