/*
 * Holds the core settings of a polling source service, keeping its framework section as a
 * PollingSourceFrameworkConfig; state, shared config name and application section come from the
 * parent classes. Jackson creates instances through the public no-argument constructor. Code
 * creates them through builder(), whose hidden implementation returns itself from self() so setter
 * calls chain on the concrete builder type, and whose build() hands the builder to the
 * package-private constructor. Both paths start the framework section as a new default object
 * rather than null.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Core configuration of a polling source service.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"state", "sharedConfigName", "framework", "application"})
public final class PollingSourceServiceCoreConfig extends SourceServiceCoreConfig {

    /**
     * Framework configuration of the service.
     */
    @JsonProperty("framework")
    @JsonPropertyDescription("Framework specific configuration for this service.")
    private PollingSourceFrameworkConfig frameworkConfig;

    @Override
    public PollingSourceFrameworkConfig getFrameworkConfig() {
        return frameworkConfig;
    }

    private static PollingSourceFrameworkConfig defaultFrameworkConfig() {
        return new PollingSourceFrameworkConfig();
    }

    PollingSourceServiceCoreConfig(PollingSourceServiceCoreConfigBuilder<?, ?> b) {
        // Passes the builder up so the parent classes take their own fields from it before the
        // framework section is set here.
        super(b);
        // An explicit frameworkConfig(null) falls back to the default as well, so the section is
        // never null.
        this.frameworkConfig = b.frameworkConfig == null ? defaultFrameworkConfig() : b.frameworkConfig;
    }

    /**
     * Used when deserializing.
     */
    public PollingSourceServiceCoreConfig() {
        this.frameworkConfig = defaultFrameworkConfig();
    }

    /**
     * @return a new builder
     */
    public static PollingSourceServiceCoreConfigBuilder<?, ?> builder() {
        return new PollingSourceServiceCoreConfigBuilderImpl();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PollingSourceServiceCoreConfig)) return false;
        final PollingSourceServiceCoreConfig other = (PollingSourceServiceCoreConfig) o;
        // canEqual is asked of the other object before the parent's fields are compared, the same
        // order the other core configs use.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        // The framework sections are compared with their own equals, so two configs holding
        // separate but field-equal framework objects are equal.
        return java.util.Objects.equals(getFrameworkConfig(), other.getFrameworkConfig());
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof PollingSourceServiceCoreConfig;
    }

    @Override
    public int hashCode() {
        // Combines as parentHash * 59 + frameworkHash, where a null section would add 0, so the
        // hash follows the same fields that equals compares.
        return super.hashCode() * 59 + java.util.Objects.hashCode(getFrameworkConfig());
    }

    @Override
    public String toString() {
        return "PollingSourceServiceCoreConfig(state=" + getState() + ", sharedConfigName=" + getSharedConfigName()
            + ", framework=" + frameworkConfig + ", application=" + getApplicationConfig() + ")";
    }

    /**
     * Builder of {@link PollingSourceServiceCoreConfig}.
     *
     * @param <C> the built type
     * @param <B> the builder type
     */
    public abstract static class PollingSourceServiceCoreConfigBuilder<C extends PollingSourceServiceCoreConfig, B extends PollingSourceServiceCoreConfigBuilder<C, B>>
        extends SourceServiceCoreConfig.SourceServiceCoreConfigBuilder<C, B> {
        /**
         * Stays null until frameworkConfig is called; the built config then replaces null with a
         * default object.
         */
        private PollingSourceFrameworkConfig frameworkConfig;

        /**
         * @param frameworkConfig the framework configuration
         * @return this
         */
        public B frameworkConfig(PollingSourceFrameworkConfig frameworkConfig) {
            this.frameworkConfig = frameworkConfig;
            // Returns self() so the chain keeps the concrete builder type for any later builder
            // calls.
            return self();
        }
    }

    private static final class PollingSourceServiceCoreConfigBuilderImpl extends PollingSourceServiceCoreConfigBuilder<PollingSourceServiceCoreConfig, PollingSourceServiceCoreConfigBuilderImpl> {
        @Override
        protected PollingSourceServiceCoreConfigBuilderImpl self() {
            return this;
        }

        @Override
        public PollingSourceServiceCoreConfig build() {
            return new PollingSourceServiceCoreConfig(this);
        }
    }
}
