/*
 * Holds only a free-form application map for a shared configuration and exposes it through
 * ServiceCoreConfig. An instance can start empty from the no-argument constructor and be filled by
 * setApplicationConfig. It can also be made through builder(), which collects entries in two
 * parallel lists that the protected constructor turns into a read-only map. Equality and hashing
 * depend on that map alone.
 */
package com.pridelia.gateway.config.model.latest;

import com.pridelia.gateway.config.ServiceCoreConfig;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;

import java.util.Collections;
import java.util.Map;

/**
 * Configuration of a {@link SharedConfiguration#getConfig sharedConfig}
 */
public final class SharedCoreConfig implements ServiceCoreConfig {

    /**
     * Application specific config
     */
    @JsonPropertyDescription("Application specific configuration for this sharedConfig.")
    @JsonProperty(value = "application")
    @JsonSchemaInject(json = "{\n"
        + "      \"type\" : \"object\",\n"
        + "      \"additionalProperties\" : {},\n"
        + "      \"description\" : \"Application specific configuration for this sharedConfig.\"\n"
        + "    }",
        merge = false)
    private Map<String, Object> applicationConfig = Collections.emptyMap();

    /**
     * Returns the stored map itself. After building it is read-only, while a map passed to
     * setApplicationConfig comes back exactly as given, possibly null.
     */
    @Override
    public Map<String, Object> getApplicationConfig() {
        return this.applicationConfig;
    }

    public void setApplicationConfig(Map<String, Object> applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    /**
     * Keeps the empty-map initializer, so getApplicationConfig returns an empty map rather than
     * null.
     */
    public SharedCoreConfig() {
    }

    /**
     * The entry count picks the map form: none gives the empty map, one gives a singleton map, and
     * more give a LinkedHashMap in insertion order wrapped read-only.
     */
    @SuppressWarnings({"all", "PMD"})
    protected SharedCoreConfig(SharedCoreConfigBuilder<?, ?> b) {
        java.util.Map<String, Object> applicationConfig;
        // Null lists, from a builder that got no entries, count as zero, as do lists emptied by
        // clearApplicationConfig.
        switch (b.applicationConfigKeys == null ? 0 : b.applicationConfigKeys.size()) {
            case 0:
                applicationConfig = Collections.emptyMap();
                break;
            case 1:
                applicationConfig = Collections.singletonMap(b.applicationConfigKeys.get(0), b.applicationConfigValues.get(0));
                break;
            default:
                // Sizes the map to about four thirds of the count so filling it causes no resize.
                // For example, 9 entries give 1 + 9 + 6 / 3 = 12. Counts of 2^30 or more use
                // Integer.MAX_VALUE instead of overflowing.
                applicationConfig = new java.util.LinkedHashMap<>(b.applicationConfigKeys.size() < 1073741824 ? 1 + b.applicationConfigKeys.size() + (b.applicationConfigKeys.size() - 3) / 3 : Integer.MAX_VALUE);
                // Pairs keys and values by index; a repeated key keeps its first position but ends
                // with the last value.
                for (int $i = 0; $i < b.applicationConfigKeys.size(); $i++)
                    applicationConfig.put(b.applicationConfigKeys.get($i), b.applicationConfigValues.get($i));
                applicationConfig = Collections.unmodifiableMap(applicationConfig);
        }
        this.applicationConfig = applicationConfig;
    }

    /**
     * The self-typed B parameter lets chained setters return the concrete builder through self().
     */
    @SuppressWarnings({"all", "PMD"})
    public static abstract class SharedCoreConfigBuilder<C extends SharedCoreConfig, B extends SharedCoreConfig.SharedCoreConfigBuilder<C, B>> {
        @SuppressWarnings({"all", "PMD"})
        private java.util.ArrayList<String> applicationConfigKeys;
        @SuppressWarnings({"all", "PMD"})
        private java.util.ArrayList<Object> applicationConfigValues;

        @SuppressWarnings({"all", "PMD"})
        public B applicationConfig(final String applicationConfigKey, final Object applicationConfigValue) {
            // Both lists are created at once and appended together, so index i of each always
            // forms one entry.
            if (this.applicationConfigKeys == null) {
                this.applicationConfigKeys = new java.util.ArrayList<>();
                this.applicationConfigValues = new java.util.ArrayList<>();
            }

            this.applicationConfigKeys.add(applicationConfigKey);
            this.applicationConfigValues.add(applicationConfigValue);
            return self();
        }

        @JsonProperty("application")
        @SuppressWarnings({"all", "PMD"})
        public B applicationConfig(final java.util.Map<? extends String, ? extends Object> applicationConfig) {
            // A null map is rejected with NullPointerException; null keys or values inside a
            // non-null map are stored like any other.
            if (applicationConfig == null) {
                throw new NullPointerException("applicationConfig cannot be null");
            }
            if (this.applicationConfigKeys == null) {
                this.applicationConfigKeys = new java.util.ArrayList<>();
                this.applicationConfigValues = new java.util.ArrayList<>();
            }

            // Appends after earlier entries, so repeated calls merge maps; duplicates stay in the
            // lists until build.
            for (final java.util.Map.Entry<? extends String, ? extends Object> $key : applicationConfig.entrySet()) {
                this.applicationConfigKeys.add($key.getKey());
                this.applicationConfigValues.add($key.getValue());
            }
            return self();
        }

        @SuppressWarnings({"all", "PMD"})
        public B clearApplicationConfig() {
            // Keeps the lists but empties them, which build treats the same as never adding an
            // entry.
            if (this.applicationConfigKeys != null) {
                this.applicationConfigKeys.clear();
                this.applicationConfigValues.clear();
            }
            return self();
        }

        @SuppressWarnings({"all", "PMD"})
        protected abstract B self();

        @SuppressWarnings({"all", "PMD"})
        public abstract C build();

        @Override
        @SuppressWarnings({"all", "PMD"})
        public String toString() {
            return "SharedCoreConfig.SharedCoreConfigBuilder(applicationConfig$key=" + this.applicationConfigKeys + ", applicationConfig$value=" + this.applicationConfigValues + ")";
        }
    }

    /**
     * Returns a fresh builder on each call, so separately started builds do not share collected
     * entries.
     */
    @SuppressWarnings({"all", "PMD"})
    public static SharedCoreConfigBuilder<?, ?> builder() {
        return new SharedCoreConfigBuilderImpl();
    }

    @SuppressWarnings({"all", "PMD"})
    private static final class SharedCoreConfigBuilderImpl extends SharedCoreConfig.SharedCoreConfigBuilder<SharedCoreConfig, SharedCoreConfigBuilderImpl> {
        @Override
        protected SharedCoreConfigBuilderImpl self() {
            return this;
        }

        @Override
        public SharedCoreConfig build() {
            return new SharedCoreConfig(this);
        }
    }

    /**
     * Compares only the application maps, with null equal only to null; the class is final, so
     * there is no canEqual step.
     */
    @Override
    @SuppressWarnings({"all", "PMD"})
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SharedCoreConfig)) return false;
        final SharedCoreConfig other = (SharedCoreConfig) o;
        final java.lang.Object this$applicationConfig = this.getApplicationConfig();
        final java.lang.Object other$applicationConfig = other.getApplicationConfig();
        if (this$applicationConfig == null ? other$applicationConfig != null : !this$applicationConfig.equals(other$applicationConfig))
            return false;
        return true;
    }

    @Override
    @SuppressWarnings({"all", "PMD"})
    public int hashCode() {
        // An empty map hashes to 0, so an instance from the no-argument constructor hashes to 1 ×
        // 59 + 0 = 59; a null map gives 59 + 43 = 102.
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $applicationConfig = this.getApplicationConfig();
        result = result * PRIME + ($applicationConfig == null ? 43 : $applicationConfig.hashCode());
        return result;
    }
}
