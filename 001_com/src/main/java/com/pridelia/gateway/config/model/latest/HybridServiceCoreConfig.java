/*
 * Holds the core settings of a hybrid service, adding a HybridFrameworkConfig section to what
 * ServiceCoreConfiguration carries. It fixes the JSON field order as state, sharedConfigName,
 * framework, application, and leaves null properties out when serializing. Both construction paths
 * end with a non-null framework section: the no-argument constructor used when deserializing, and
 * the builder. Equality and hashing extend the superclass result with that section.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Core configuration of a hybrid service.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"state", "sharedConfigName", "framework", "application"})
public final class HybridServiceCoreConfig extends ServiceCoreConfiguration {

    /**
     * Framework configuration of the service.
     */
    @JsonProperty("framework")
    @JsonPropertyDescription("Framework specific configuration for this service.")
    private HybridFrameworkConfig frameworkConfig;

    @Override
    public HybridFrameworkConfig getFrameworkConfig() {
        return frameworkConfig;
    }

    private static HybridFrameworkConfig defaultFrameworkConfig() {
        // Returns a fresh object on each call, so no two core configs share one framework section.
        return new HybridFrameworkConfig();
    }

    HybridServiceCoreConfig(HybridServiceCoreConfigBuilder<?, ?> b) {
        // The superclass constructor reads its own part of the builder before the framework
        // section is set here.
        super(b);
        // An explicit frameworkConfig(null) falls back to the default as well, so the section is
        // never null.
        this.frameworkConfig = b.frameworkConfig == null ? defaultFrameworkConfig() : b.frameworkConfig;
    }

    /**
     * Used when deserializing.
     */
    public HybridServiceCoreConfig() {
        this.frameworkConfig = defaultFrameworkConfig();
    }

    /**
     * @return a new builder
     */
    public static HybridServiceCoreConfigBuilder<?, ?> builder() {
        // Chain frameworkConfig(...) and the inherited setters, then call build(). Leaving
        // frameworkConfig unset gives the default section.
        return new HybridServiceCoreConfigBuilderImpl();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof HybridServiceCoreConfig)) return false;
        final HybridServiceCoreConfig other = (HybridServiceCoreConfig) o;
        // This lets the other object refuse the comparison. Since the class is final, it passes
        // for any HybridServiceCoreConfig.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        return java.util.Objects.equals(getFrameworkConfig(), other.getFrameworkConfig());
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof HybridServiceCoreConfig;
    }

    @Override
    public int hashCode() {
        // Multiplies the superclass hash by 59 and adds the framework hash. For example, a super
        // hash of 2 and a framework hash of 5 give 2*59 + 5 = 123.
        return super.hashCode() * 59 + java.util.Objects.hashCode(getFrameworkConfig());
    }

    @Override
    public String toString() {
        // The inherited values are read through their getters and printed in the same order as the
        // JSON layout.
        return "HybridServiceCoreConfig(state=" + getState() + ", sharedConfigName=" + getSharedConfigName()
            + ", framework=" + frameworkConfig + ", application=" + getApplicationConfig() + ")";
    }

    /**
     * Builder of {@link HybridServiceCoreConfig}.
     *
     * @param <C> the built type
     * @param <B> the builder type
     */
    public abstract static class HybridServiceCoreConfigBuilder<C extends HybridServiceCoreConfig, B extends HybridServiceCoreConfigBuilder<C, B>>
        extends ServiceCoreConfiguration.ServiceCoreConfigurationBuilder<C, B> {
        /**
         * No flag records whether the setter ran, so the constructor cannot tell an explicit null
         * from an omitted call.
         */
        private HybridFrameworkConfig frameworkConfig;

        /**
         * @param frameworkConfig the framework configuration
         * @return this
         */
        public B frameworkConfig(HybridFrameworkConfig frameworkConfig) {
            this.frameworkConfig = frameworkConfig;
            return self();
        }
    }

    private static final class HybridServiceCoreConfigBuilderImpl extends HybridServiceCoreConfigBuilder<HybridServiceCoreConfig, HybridServiceCoreConfigBuilderImpl> {
        @Override
        protected HybridServiceCoreConfigBuilderImpl self() {
            return this;
        }

        @Override
        public HybridServiceCoreConfig build() {
            return new HybridServiceCoreConfig(this);
        }
    }
}
