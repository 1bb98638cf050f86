/*
 * Holds the core settings of a sink service, keeping its framework section as a
 * SinkFrameworkConfig next to the state, shared config name and application section held by
 * ServiceCoreConfiguration. It mirrors the source core configs. Jackson uses the public
 * no-argument constructor, while the builder path runs builder(), the hidden implementation's
 * self() and build(), and then the package-private constructor. Either way the framework section
 * starts as a new default object. Unlike the source variants, it extends ServiceCoreConfiguration
 * directly, so it is not a SourceServiceCoreConfig.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Core configuration of a sink service.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"state", "sharedConfigName", "framework", "application"})
public final class SinkServiceCoreConfig extends ServiceCoreConfiguration {

    /**
     * Framework configuration of the service.
     */
    @JsonProperty("framework")
    @JsonPropertyDescription("Framework specific configuration for this service.")
    private SinkFrameworkConfig frameworkConfig;

    @Override
    public SinkFrameworkConfig getFrameworkConfig() {
        return frameworkConfig;
    }

    private static SinkFrameworkConfig defaultFrameworkConfig() {
        return new SinkFrameworkConfig();
    }

    SinkServiceCoreConfig(SinkServiceCoreConfigBuilder<?, ?> b) {
        super(b);
        // An explicit frameworkConfig(null) falls back to the default as well, so the section is
        // never null.
        this.frameworkConfig = b.frameworkConfig == null ? defaultFrameworkConfig() : b.frameworkConfig;
    }

    /**
     * Used when deserializing.
     */
    public SinkServiceCoreConfig() {
        // Gives a deserialized instance a framework section even when the JSON has no framework
        // key; a framework key in the JSON overwrites this default.
        this.frameworkConfig = defaultFrameworkConfig();
    }

    /**
     * @return a new builder
     */
    public static SinkServiceCoreConfigBuilder<?, ?> builder() {
        return new SinkServiceCoreConfigBuilderImpl();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SinkServiceCoreConfig)) return false;
        final SinkServiceCoreConfig other = (SinkServiceCoreConfig) o;
        // canEqual is asked of the other object before the inherited fields are compared, in the
        // same order the other core configs use.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        return java.util.Objects.equals(getFrameworkConfig(), other.getFrameworkConfig());
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof SinkServiceCoreConfig;
    }

    @Override
    public int hashCode() {
        // Combines as parentHash * 59 + frameworkHash, matching equals, which compares the
        // inherited fields and then the framework section.
        return super.hashCode() * 59 + java.util.Objects.hashCode(getFrameworkConfig());
    }

    @Override
    public String toString() {
        // Reads the inherited values through their getters and lists all four parts in the same
        // order as the class's JSON property order.
        return "SinkServiceCoreConfig(state=" + getState() + ", sharedConfigName=" + getSharedConfigName()
            + ", framework=" + frameworkConfig + ", application=" + getApplicationConfig() + ")";
    }

    /**
     * Builder of {@link SinkServiceCoreConfig}.
     *
     * @param <C> the built type
     * @param <B> the builder type
     */
    public abstract static class SinkServiceCoreConfigBuilder<C extends SinkServiceCoreConfig, B extends SinkServiceCoreConfigBuilder<C, B>>
        extends ServiceCoreConfiguration.ServiceCoreConfigurationBuilder<C, B> {
        private SinkFrameworkConfig frameworkConfig;

        /**
         * @param frameworkConfig the framework configuration
         * @return this
         */
        public B frameworkConfig(SinkFrameworkConfig frameworkConfig) {
            this.frameworkConfig = frameworkConfig;
            return self();
        }
    }

    private static final class SinkServiceCoreConfigBuilderImpl extends SinkServiceCoreConfigBuilder<SinkServiceCoreConfig, SinkServiceCoreConfigBuilderImpl> {
        @Override
        protected SinkServiceCoreConfigBuilderImpl self() {
            return this;
        }

        @Override
        public SinkServiceCoreConfig build() {
            return new SinkServiceCoreConfig(this);
        }
    }
}
