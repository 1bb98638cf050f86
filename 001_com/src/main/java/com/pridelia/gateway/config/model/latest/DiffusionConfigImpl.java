/*
 * Holds the settings for a session with a Diffusion server: URL, credentials, reconnect interval,
 * message, queue and buffer sizes, and user properties. An instance comes either from the no-arg
 * constructor, which fills the six numeric settings from the $default$ helpers, or from the
 * builder, which collects values and property pairs and, in build(), applies the same helpers to
 * any numeric setting whose builder method was never called. The URL, principal and password
 * getters pass a fixed key and the stored field to Util.getFromEnvOrSystemProps. Because equals
 * and hashCode read every value through the getters, those three take part in comparison by
 * whatever that call returns.
 */
package com.pridelia.gateway.config.model.latest;

import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaFormat;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.validation.constraints.Min;

import net.jcip.annotations.NotThreadSafe;

/**
 * Model object to represent Diffusion configuration.
 */
@NotThreadSafe
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class DiffusionConfigImpl implements DiffusionConfig {

    /**
     * Stored value only: getUrl passes it through Util.getFromEnvOrSystemProps with the key
     * gateway.diffusion.url, so callers should read it through the getter.
     */
    @JsonPropertyDescription("URL of the server to which the application connects. e.g: ws://localhost:8080")
    private String url;

    @JsonPropertyDescription("Principal to be used to connect to Diffusion server. "
        + "Associated role should have TOPIC_CONTROL permission.")
    private String principal;

    /**
     * The hidden schema format marks this field in the generated JSON schema; getPassword resolves
     * it the same way as the URL, with the key gateway.diffusion.password.
     */
    @JsonPropertyDescription("Password to be used to connect to Diffusion server.")
    @JsonSchemaFormat("hidden")
    private String password;

    @JsonProperty(defaultValue = "5000")
    @JsonPropertyDescription("The timeout duration in milliseconds used when attempting to reconnect.")
    @Min(1)
    private Long reconnectIntervalMs;

    /**
     * The concatenation with an empty string turns Integer.MAX_VALUE into the compile-time
     * constant string "2147483647", which matches the literal on the builder method.
     */
    @JsonProperty(defaultValue = "" + Integer.MAX_VALUE)
    @JsonPropertyDescription("Maximum message size to be used to create session factory. Defaults to Integer.MAX_VALUE.")
    @Min(1024)
    private Integer maximumMessageSize;

    @JsonProperty(defaultValue = "10000")
    @JsonPropertyDescription("Maximum queue size to be used when creating Diffusion session. Defaults to 10000.")
    @Min(1)
    private Integer maximumQueueSize;

    /**
     * 524288 bytes is 512 × 1024, the 512KiB the description promises; the output buffer uses the
     * same figure.
     */
    @JsonProperty(defaultValue = "524288")
    @JsonPropertyDescription("Input buffer size (in bytes) to be used when creating Diffusion session. Defaults to 512KiB.")
    @Min(1024)
    private Integer inputBufferSize;


    @JsonProperty(defaultValue = "524288")
    @JsonPropertyDescription("Output buffer size (in bytes) to be used when creating Diffusion session. Defaults to 512KiB.")
    @Min(1024)
    private Integer outputBufferSize;

    /**
     * Unlike the other sizes, the lower bound is 0, so a recovery buffer of zero passes
     * validation.
     */
    @JsonProperty(defaultValue = "128")
    @JsonPropertyDescription("Recovery buffer size (in bytes) for messages. The default is 128 bytes. " +
        "If the session disconnects from the Diffusion server, updates up to this buffer size will be " +
        "retained in memory and published once the session reconnects. Setting this to 0 disables buffering, " +
        "meaning no updates will be retained in memory when the session disconnects.")
    @Min(0)
    private Integer recoveryBufferSize;

    /**
     * merge = false makes the injected JSON replace the schema that would otherwise be generated
     * for this map, leaving it an open object with any keys. The initializer runs in both
     * constructors, but the all-args one then overwrites it.
     */
    @JsonPropertyDescription("User-defined properties used when connecting a session.")
    @JsonSchemaInject(json = "{\n"
        + "      \"type\" : \"object\",\n"
        + "      \"additionalProperties\" : {},\n"
        + "      \"description\" : \"User-defined properties used when connecting a session.\"\n"
        + "    }", merge = false)
    private Map<String, String> properties = Collections.emptyMap();

    @Override
    public String getUrl() {
        // The result is whatever the utility returns for the key and the stored field, so it can
        // differ from the url the object was built with.
        return Util.getFromEnvOrSystemProps(
            "gateway.diffusion.url",
            this.url
        );
    }

    @Override
    public String getPrincipal() {
        return Util.getFromEnvOrSystemProps(
            "gateway.diffusion.principal",
            this.principal
        );
    }

    @Override
    public String getPassword() {
        return Util.getFromEnvOrSystemProps(
            "gateway.diffusion.password",
            this.password
        );
    }

    /**
     * These helpers are the single source of defaults, shared by the no-arg constructor and the
     * builder's build(); changing one value here changes both paths.
     */
    private static Long $default$reconnectIntervalMs() {
        return DEFAULT_RECONNECT_INTERVAL_MS;
    }

    private static Integer $default$maximumMessageSize() {
        return Integer.MAX_VALUE;
    }

    private static Integer $default$maximumQueueSize() {
        return 10000;
    }

    private static Integer $default$inputBufferSize() {
        return 524288;
    }

    private static Integer $default$outputBufferSize() {
        return 524288;
    }

    private static Integer $default$recoveryBufferSize() {
        return 128;
    }

    /**
     * Creates a new {@link DiffusionConfigImpl.DiffusionConfigImplBuilder}.
     */
    public static DiffusionConfigImpl.DiffusionConfigImplBuilder builder() {
        // Each call returns a fresh builder with nothing set.
        return new DiffusionConfigImpl.DiffusionConfigImplBuilder();
    }

    /**
     * url, principal and password stay null, and properties keeps the empty map from its
     * initializer.
     */
    public DiffusionConfigImpl() {
        this.reconnectIntervalMs = $default$reconnectIntervalMs();
        this.maximumMessageSize = $default$maximumMessageSize();
        this.maximumQueueSize = $default$maximumQueueSize();
        this.inputBufferSize = $default$inputBufferSize();
        this.outputBufferSize = $default$outputBufferSize();
        this.recoveryBufferSize = $default$recoveryBufferSize();
    }

    /**
     * Stores every argument as given, with no null or range checks; a null here is kept rather
     * than replaced by a default, and the properties map is held by reference.
     */
    public DiffusionConfigImpl(
        final String url,
        final String principal,
        final String password,
        final Long reconnectIntervalMs,
        final Integer maximumMessageSize,
        final Integer maximumQueueSize,
        final Integer inputBufferSize,
        final Integer outputBufferSize,
        final Integer recoveryBufferSize,
        final Map<String, String> properties) {
        this.url = url;
        this.principal = principal;
        this.password = password;
        this.reconnectIntervalMs = reconnectIntervalMs;
        this.maximumMessageSize = maximumMessageSize;
        this.maximumQueueSize = maximumQueueSize;
        this.inputBufferSize = inputBufferSize;
        this.outputBufferSize = outputBufferSize;
        this.recoveryBufferSize = recoveryBufferSize;
        this.properties = properties;
    }

    @Override
    public Long getReconnectIntervalMs() {
        return this.reconnectIntervalMs;
    }

    @Override
    public Integer getMaximumMessageSize() {
        return this.maximumMessageSize;
    }

    @Override
    public Integer getMaximumQueueSize() {
        return this.maximumQueueSize;
    }

    @Override
    public Integer getInputBufferSize() {
        return this.inputBufferSize;
    }

    @Override
    public Integer getOutputBufferSize() {
        return this.outputBufferSize;
    }

    @Override
    public Integer getRecoveryBufferSize() {
        return this.recoveryBufferSize;
    }

    @Override
    public Map<String, String> getProperties() {
        // Returns the held map itself: from build() it is unmodifiable, but a map passed to the
        // all-args constructor is returned as the caller supplied it.
        return this.properties;
    }

    /**
     * Compares all ten values with null-safe equality, returning false at the first mismatch. Both
     * objects are read through their getters, so two instances with different stored URLs are
     * equal if the utility resolves both to the same string.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DiffusionConfigImpl)) {
            return false;
        }
        final DiffusionConfigImpl other = (DiffusionConfigImpl) o;
        final Object this$reconnectIntervalMs = this.getReconnectIntervalMs();
        final Object other$reconnectIntervalMs = other.getReconnectIntervalMs();
        if (this$reconnectIntervalMs == null ? other$reconnectIntervalMs != null
            : !this$reconnectIntervalMs.equals(other$reconnectIntervalMs)) {
            return false;
        }
        final Object this$maximumMessageSize = this.getMaximumMessageSize();
        final Object other$maximumMessageSize = other.getMaximumMessageSize();
        if (this$maximumMessageSize == null ? other$maximumMessageSize != null
            : !this$maximumMessageSize.equals(other$maximumMessageSize)) {
            return false;
        }
        final Object this$maximumQueueSize = this.getMaximumQueueSize();
        final Object other$maximumQueueSize = other.getMaximumQueueSize();
        if (this$maximumQueueSize == null ? other$maximumQueueSize != null
            : !this$maximumQueueSize.equals(other$maximumQueueSize)) {
            return false;
        }
        final Object this$inputBufferSize = this.getInputBufferSize();
        final Object other$inputBufferSize = other.getInputBufferSize();
        if (this$inputBufferSize == null ? other$inputBufferSize != null
            : !this$inputBufferSize.equals(other$inputBufferSize)) {
            return false;
        }
        final Object this$outputBufferSize = this.getOutputBufferSize();
        final Object other$outputBufferSize = other.getOutputBufferSize();
        if (this$outputBufferSize == null ? other$outputBufferSize != null
            : !this$outputBufferSize.equals(other$outputBufferSize)) {
            return false;
        }
        final Object this$recoveryBufferSize = this.getRecoveryBufferSize();
        final Object other$recoveryBufferSize = other.getRecoveryBufferSize();
        if (this$recoveryBufferSize == null ? other$recoveryBufferSize != null
            : !this$recoveryBufferSize.equals(other$recoveryBufferSize)) {
            return false;
        }
        // These three come from the resolving getters, not from the raw fields.
        final Object this$url = this.getUrl();
        final Object other$url = other.getUrl();
        if (this$url == null ? other$url != null : !this$url.equals(other$url)) {
            return false;
        }
        final Object this$principal = this.getPrincipal();
        final Object other$principal = other.getPrincipal();
        if (this$principal == null ? other$principal != null : !this$principal.equals(other$principal)) {
            return false;
        }
        final Object this$password = this.getPassword();
        final Object other$password = other.getPassword();
        if (this$password == null ? other$password != null : !this$password.equals(other$password)) {
            return false;
        }
        // Map equality compares entries, so a LinkedHashMap and a singletonMap holding the same
        // single pair are equal.
        final Object this$properties = this.getProperties();
        final Object other$properties = other.getProperties();
        if (this$properties == null ? other$properties != null : !this$properties.equals(other$properties)) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same values as equals, in the same order and through the same getters, so equal
     * objects get equal hashes.
     */
    @Override
    public int hashCode() {
        // Each step multiplies by 59 and adds the value's hash, or 43 for null; with only the
        // first value present as Long 5000 (hash 5000), result becomes 1 × 59 + 5000 = 5059 before
        // the next step.
        final int PRIME = 59;
        int result = 1;
        final Object $reconnectIntervalMs = this.getReconnectIntervalMs();
        result = result * PRIME + ($reconnectIntervalMs == null ? 43 : $reconnectIntervalMs.hashCode());
        final Object $maximumMessageSize = this.getMaximumMessageSize();
        result = result * PRIME + ($maximumMessageSize == null ? 43 : $maximumMessageSize.hashCode());
        final Object $maximumQueueSize = this.getMaximumQueueSize();
        result = result * PRIME + ($maximumQueueSize == null ? 43 : $maximumQueueSize.hashCode());
        final Object $inputBufferSize = this.getInputBufferSize();
        result = result * PRIME + ($inputBufferSize == null ? 43 : $inputBufferSize.hashCode());
        final Object $outputBufferSize = this.getOutputBufferSize();
        result = result * PRIME + ($outputBufferSize == null ? 43 : $outputBufferSize.hashCode());
        final Object $recoveryBufferSize = this.getRecoveryBufferSize();
        result = result * PRIME + ($recoveryBufferSize == null ? 43 : $recoveryBufferSize.hashCode());
        final Object $url = this.getUrl();
        result = result * PRIME + ($url == null ? 43 : $url.hashCode());
        final Object $principal = this.getPrincipal();
        result = result * PRIME + ($principal == null ? 43 : $principal.hashCode());
        final Object $password = this.getPassword();
        result = result * PRIME + ($password == null ? 43 : $password.hashCode());
        final Object $properties = this.getProperties();
        result = result * PRIME + ($properties == null ? 43 : $properties.hashCode());
        return result;
    }

    /**
     * Gathers values across chained calls; nothing is checked until build(), and the builder can
     * be reused after it.
     */
    public static class DiffusionConfigImplBuilder {
        private String url;
        private String principal;
        private String password;
        /**
         * Each Set flag records that the matching method was called, so build() can tell an
         * explicit null, which is kept, from a setting never touched, which gets the default.
         */
        private boolean reconnectIntervalMsSet;
        private Long reconnectIntervalMsValue;
        private boolean maximumMessageSizeSet;
        private Integer maximumMessageSizeValue;
        private boolean maximumQueueSizeSet;
        private Integer maximumQueueSizeValue;
        private boolean inputBufferSizeSet;
        private Integer inputBufferSizeValue;
        private boolean outputBufferSizeSet;
        private Integer outputBufferSizeValue;
        private boolean recoveryBufferSizeSet;
        private Integer recoveryBufferSizeValue;
        /**
         * Parallel lists: index i of propertyKeys pairs with index i of propertyValues, and both
         * are created together or not at all.
         */
        private ArrayList<String> propertyKeys;
        private ArrayList<String> propertyValues;

        DiffusionConfigImplBuilder() {
        }


        public DiffusionConfigImplBuilder url(final String url) {
            this.url = url;
            return this;
        }

        public DiffusionConfigImplBuilder principal(final String principal) {
            this.principal = principal;
            return this;
        }

        public DiffusionConfigImplBuilder password(final String password) {
            this.password = password;
            return this;
        }

        @JsonProperty(defaultValue = "5000")
        public DiffusionConfigImplBuilder reconnectIntervalMs(final Long reconnectIntervalMs) {
            this.reconnectIntervalMsValue = reconnectIntervalMs;
            this.reconnectIntervalMsSet = true;
            return this;
        }

        @JsonProperty(defaultValue = "2147483647")
        public DiffusionConfigImplBuilder maximumMessageSize(final Integer maximumMessageSize) {
            this.maximumMessageSizeValue = maximumMessageSize;
            this.maximumMessageSizeSet = true;
            return this;
        }

        @JsonProperty(defaultValue = "10000")
        public DiffusionConfigImplBuilder maximumQueueSize(final Integer maximumQueueSize) {
            this.maximumQueueSizeValue = maximumQueueSize;
            this.maximumQueueSizeSet = true;
            return this;
        }

        @JsonProperty(defaultValue = "524288")
        public DiffusionConfigImplBuilder inputBufferSize(final Integer inputBufferSize) {
            this.inputBufferSizeValue = inputBufferSize;
            this.inputBufferSizeSet = true;
            return this;
        }

        @JsonProperty(defaultValue = "524288")
        public DiffusionConfigImplBuilder outputBufferSize(final Integer outputBufferSize) {
            this.outputBufferSizeValue = outputBufferSize;
            this.outputBufferSizeSet = true;
            return this;
        }

        @JsonProperty(defaultValue = "128")
        public DiffusionConfigImplBuilder recoveryBufferSize(final Integer recoveryBufferSize) {
            this.recoveryBufferSizeValue = recoveryBufferSize;
            this.recoveryBufferSizeSet = true;
            return this;
        }

        /**
         * Appends one pair, allowing null keys and values; a repeated key is appended again, and
         * the later value wins in build().
         */
        public DiffusionConfigImplBuilder property(final String propertyKey, final String propertyValue) {
            if (this.propertyKeys == null) {
                this.propertyKeys = new ArrayList<>();
                this.propertyValues = new ArrayList<>();
            }
            this.propertyKeys.add(propertyKey);
            this.propertyValues.add(propertyValue);
            return this;
        }


        public DiffusionConfigImpl.DiffusionConfigImplBuilder properties(final Map<? extends String, ? extends String> properties) {
            // A null map is rejected, while an empty map only creates the lists.
            if (properties == null) {
                throw new NullPointerException("properties cannot be null");
            }
            if (this.propertyKeys == null) {
                this.propertyKeys = new ArrayList<>();
                this.propertyValues = new ArrayList<>();
            }
            // Entries are appended in the given map's iteration order after any pairs already
            // added.
            for (final Map.Entry<? extends String, ? extends String> $lombokEntry : properties.entrySet()) {
                this.propertyKeys.add($lombokEntry.getKey());
                this.propertyValues.add($lombokEntry.getValue());
            }
            return this;
        }


        /**
         * Empties the lists but keeps them, so a later build() sees size 0 and yields the empty
         * map.
         */
        public DiffusionConfigImpl.DiffusionConfigImplBuilder clearProperties() {
            if (this.propertyKeys != null) {
                this.propertyKeys.clear();
                this.propertyValues.clear();
            }

            return this;
        }

        /**
         * Turns the collected pairs into a new map on every call, so later builder changes never
         * reach an instance already built.
         */
        public DiffusionConfigImpl build() {
            Map<String, String> properties;
            // A missing list counts as zero pairs; each branch produces an unmodifiable map.
            switch (this.propertyKeys == null ? 0 : this.propertyKeys.size()) {
                case 0:
                    properties = Collections.emptyMap();
                    break;
                case 1:
                    properties = Collections.singletonMap(this.propertyKeys.get(0), this.propertyValues.get(0));
                    break;
                default:
                    // Sizes the map so n entries fit without resizing: for 6 pairs, 1 + 6 + (6 −
                    // 3) / 3 = 8; for 2 pairs, (2 − 3) / 3 truncates to 0, giving 3. At 2^30 pairs
                    // or more it uses Integer.MAX_VALUE instead.
                    properties = new LinkedHashMap<String, String>(this.propertyKeys.size() < 1073741824 ? 1 + this.propertyKeys.size() + (this.propertyKeys.size() - 3) / 3 : Integer.MAX_VALUE);
                    for (int $i = 0; $i < this.propertyKeys.size(); $i++) {
                        properties.put(this.propertyKeys.get($i), this.propertyValues.get($i));
                    }
                    // Wrapping makes the returned map read-only, like the empty and singleton
                    // cases.
                    properties = Collections.unmodifiableMap(properties);
            }

            // Only settings whose methods were never called fall back to the $default$ helpers.
            Long reconnectIntervalMsValue = this.reconnectIntervalMsValue;
            if (!this.reconnectIntervalMsSet) {
                reconnectIntervalMsValue = DiffusionConfigImpl.$default$reconnectIntervalMs();
            }
            Integer maximumMessageSizeValue = this.maximumMessageSizeValue;
            if (!this.maximumMessageSizeSet) {
                maximumMessageSizeValue = DiffusionConfigImpl.$default$maximumMessageSize();
            }
            Integer maximumQueueSizeValue = this.maximumQueueSizeValue;
            if (!this.maximumQueueSizeSet) {
                maximumQueueSizeValue = DiffusionConfigImpl.$default$maximumQueueSize();
            }
            Integer inputBufferSizeValue = this.inputBufferSizeValue;
            if (!this.inputBufferSizeSet) {
                inputBufferSizeValue = DiffusionConfigImpl.$default$inputBufferSize();
            }
            Integer outputBufferSizeValue = this.outputBufferSizeValue;
            if (!this.outputBufferSizeSet) {
                outputBufferSizeValue = DiffusionConfigImpl.$default$outputBufferSize();
            }
            Integer recoveryBufferSizeValue = this.recoveryBufferSizeValue;
            if (!this.recoveryBufferSizeSet) {
                recoveryBufferSizeValue = DiffusionConfigImpl.$default$recoveryBufferSize();
            }
            return new DiffusionConfigImpl(this.url, this.principal, this.password, reconnectIntervalMsValue, maximumMessageSizeValue, maximumQueueSizeValue, inputBufferSizeValue, outputBufferSizeValue, recoveryBufferSizeValue, properties);
        }

        ;

        /**
         * Lists the raw collected values, including the parallel key and value lists before they
         * are paired.
         */
        @Override
        public String toString() {
            return "DiffusionConfigImpl.DiffusionConfigImplBuilder(" +
                "url=" + this.url +
                ", principal=" + this.principal +
                ", password=" + this.password +
                ", reconnectIntervalMs$value=" + this.reconnectIntervalMsValue +
                ", maximumMessageSize$value=" + this.maximumMessageSizeValue +
                ", maximumQueueSize$value=" + this.maximumQueueSizeValue +
                ", inputBufferSize$value=" + this.inputBufferSizeValue +
                ", outputBufferSize$value=" + this.outputBufferSizeValue +
                ", recoveryBufferSize$value=" + this.recoveryBufferSizeValue +
                ", properties$key=" + this.propertyKeys +
                ", properties$value=" + this.propertyValues +
                ")";
        }
    }
}
