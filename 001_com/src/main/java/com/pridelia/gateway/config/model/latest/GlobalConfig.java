/*
 * Holds the configuration shared by all services: a framework section and a free-form application
 * map. As in the Diffusion settings, the no-arg constructor supplies a fresh default framework
 * section, and the builder gathers application pairs into parallel lists and turns them into an
 * unmodifiable map in build(). The application getter returns a new read-only copy on each call,
 * and equals and hashCode go through it.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Model object to represent configurations that are used across all services.
 */
@SuppressFBWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
public final class GlobalConfig {

    /**
     * The JSON property names framework and application differ from the Java field names, and the
     * builder methods carry the same names.
     */
    @JsonProperty("framework")
    @JsonPropertyDescription("Global configuration defined by framework")
    private GlobalFrameworkConfig globalFrameworkConfig;

    /**
     * The injected schema replaces the generated one (merge = false), allowing any keys. The field
     * starts as an empty map in both constructors until the all-args one overwrites it.
     */
    @JsonProperty("application")
    @JsonPropertyDescription("Global configuration defined by application")
    @JsonSchemaInject(json = "{\n"
        + "      \"type\" : \"object\",\n"
        + "      \"additionalProperties\" : {},\n"
        + "      \"description\" : \"Global configuration defined by application\"\n"
        + "    }", merge = false)
    private Map<String, Object> globalApplicationConfig = Collections.emptyMap();


    public GlobalFrameworkConfig getGlobalFrameworkConfig() {
        return globalFrameworkConfig;
    }

    /**
     * Copies into a HashMap and wraps it, so callers can't change the held map, but the copy loses
     * any insertion order that a LinkedHashMap from build() had.
     */
    public Map<String, Object> getGlobalApplicationConfig() {
        return Collections.unmodifiableMap(new HashMap<>(globalApplicationConfig));
    }

    /**
     * Returns a new instance on each call, so two configs built with defaults never share one
     * framework section.
     */
    private static GlobalFrameworkConfig $default$globalFrameworkConfig() {
        return new GlobalFrameworkConfig();
    }

    /**
     * Creates a new {@link GlobalConfig.GlobalConfigBuilder}.
     */
    public static GlobalConfig.GlobalConfigBuilder builder() {
        return new GlobalConfig.GlobalConfigBuilder();
    }

    public GlobalConfig() {
        this.globalFrameworkConfig = $default$globalFrameworkConfig();
    }

    /**
     * Keeps both arguments as given, without copying or null checks.
     */
    public GlobalConfig(final GlobalFrameworkConfig globalFrameworkConfig, final Map<String, Object> globalApplicationConfig) {
        this.globalFrameworkConfig = globalFrameworkConfig;
        this.globalApplicationConfig = globalApplicationConfig;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GlobalConfig)) {
            return false;
        }
        // The application maps are compared through the getter's copies, so only their entries
        // matter, not their map type or order.
        final GlobalConfig other = (GlobalConfig) o;
        final Object this$globalFrameworkConfig = this.getGlobalFrameworkConfig();
        final Object other$globalFrameworkConfig = other.getGlobalFrameworkConfig();
        if (this$globalFrameworkConfig == null ? other$globalFrameworkConfig != null
            : !this$globalFrameworkConfig.equals(other$globalFrameworkConfig)) {
            return false;
        }
        final Object this$globalApplicationConfig = this.getGlobalApplicationConfig();
        final Object other$globalApplicationConfig = other.getGlobalApplicationConfig();
        if (this$globalApplicationConfig == null ? other$globalApplicationConfig != null
            : !this$globalApplicationConfig.equals(other$globalApplicationConfig)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $globalFrameworkConfig = this.getGlobalFrameworkConfig();
        result = result * PRIME + ($globalFrameworkConfig == null ? 43 : $globalFrameworkConfig.hashCode());
        final Object $globalApplicationConfig = this.getGlobalApplicationConfig();
        result = result * PRIME + ($globalApplicationConfig == null ? 43 : $globalApplicationConfig.hashCode());
        return result;
    }

    /**
     * Follows the same pattern as the Diffusion builder: a Set flag tells an explicit null
     * framework section apart from an unset one, and the parallel key and value lists stay the
     * same length.
     */
    public static class GlobalConfigBuilder {
        private boolean globalFrameworkConfigSet;
        private GlobalFrameworkConfig globalFrameworkConfigValue;
        private ArrayList<String> globalApplicationConfigKeys;
        private ArrayList<Object> globalApplicationConfigValues;

        GlobalConfigBuilder() {
        }


        @JsonProperty("framework")
        public GlobalConfig.GlobalConfigBuilder globalFrameworkConfig(final GlobalFrameworkConfig globalFrameworkConfig) {
            this.globalFrameworkConfigValue = globalFrameworkConfig;
            this.globalFrameworkConfigSet = true;
            return this;
        }


        /**
         * Adds one pair; duplicates are kept in the lists and the last value for a key wins when
         * build() fills the map.
         */
        public GlobalConfig.GlobalConfigBuilder globalApplicationConfig(final String globalApplicationConfigKey, final Object globalApplicationConfigValue) {
            if (this.globalApplicationConfigKeys == null) {
                this.globalApplicationConfigKeys = new ArrayList<>();
                this.globalApplicationConfigValues = new ArrayList<>();
            }
            this.globalApplicationConfigKeys.add(globalApplicationConfigKey);
            this.globalApplicationConfigValues.add(globalApplicationConfigValue);
            return this;
        }


        /**
         * Rejects a null map; otherwise it appends every entry after the pairs already collected.
         */
        @JsonProperty("application")
        public GlobalConfig.GlobalConfigBuilder globalApplicationConfig(final Map<? extends String, ? extends Object> globalApplicationConfig) {
            if (globalApplicationConfig == null) {
                throw new NullPointerException("globalApplicationConfig cannot be null");
            }
            if (this.globalApplicationConfigKeys == null) {
                this.globalApplicationConfigKeys = new ArrayList<>();
                this.globalApplicationConfigValues = new ArrayList<>();
            }
            for (final Map.Entry<? extends String, ? extends Object> $lombokEntry : globalApplicationConfig.entrySet()) {
                this.globalApplicationConfigKeys.add($lombokEntry.getKey());
                this.globalApplicationConfigValues.add($lombokEntry.getValue());
            }
            return this;
        }


        /**
         * Keeps the emptied lists, so build() then gives an empty map.
         */
        public GlobalConfig.GlobalConfigBuilder clearGlobalApplicationConfig() {
            if (this.globalApplicationConfigKeys != null) {
                this.globalApplicationConfigKeys.clear();
                this.globalApplicationConfigValues.clear();
            }

            return this;
        }

        /**
         * Builds a new map on each call: empty for no pairs, a singleton for one, otherwise an
         * insertion-ordered map wrapped read-only.
         */
        public GlobalConfig build() {
            Map<String, Object> globalApplicationConfig;
            switch (this.globalApplicationConfigKeys == null ? 0 : this.globalApplicationConfigKeys.size()) {
                case 0:
                    globalApplicationConfig = Collections.emptyMap();
                    break;
                case 1:
                    globalApplicationConfig = Collections.singletonMap(this.globalApplicationConfigKeys.get(0), this.globalApplicationConfigValues.get(0));
                    break;
                default:
                    // Same sizing as the Diffusion builder: 4 pairs give 1 + 4 + (4 − 3) / 3 = 5
                    // slots.
                    globalApplicationConfig = new LinkedHashMap<String, Object>(this.globalApplicationConfigKeys.size() < 1073741824 ? 1 + this.globalApplicationConfigKeys.size() + (this.globalApplicationConfigKeys.size() - 3) / 3 : Integer.MAX_VALUE);
                    for (int $i = 0; $i < this.globalApplicationConfigKeys.size(); $i++) {
                        globalApplicationConfig.put(this.globalApplicationConfigKeys.get($i), this.globalApplicationConfigValues.get($i));
                    }
                    globalApplicationConfig = Collections.unmodifiableMap(globalApplicationConfig);
            }

            // Only an unset section gets a fresh default; an explicit null is kept.
            GlobalFrameworkConfig globalFrameworkConfigValue = this.globalFrameworkConfigValue;
            if (!this.globalFrameworkConfigSet) {
                globalFrameworkConfigValue = GlobalConfig.$default$globalFrameworkConfig();
            }
            return new GlobalConfig(globalFrameworkConfigValue, globalApplicationConfig);
        }

        ;

        @Override
        public String toString() {
            return "GlobalConfig.GlobalConfigBuilder(" +
                "globalFrameworkConfig$value=" + this.globalFrameworkConfigValue +
                ", globalApplicationConfig$key=" + this.globalApplicationConfigKeys +
                ", globalApplicationConfig$value=" + this.globalApplicationConfigValues +
                ")";
        }
    }
}
