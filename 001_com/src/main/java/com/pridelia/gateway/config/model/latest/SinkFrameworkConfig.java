/*
 * Adds an ordered list of payload converter settings to the sink settings inherited from
 * HybridSinkFrameworkConfig. Instances come from the no-argument constructor, which leaves the
 * list null, or from builder(). The builder's build calls the protected constructor after the
 * parent has taken the inherited fields from the builder. Null fields are left out of JSON output,
 * and equality and hashing extend the parent's with the list.
 */
package com.pridelia.gateway.config.model.latest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;

/**
 * Sink framework configuration of a service
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class SinkFrameworkConfig extends HybridSinkFrameworkConfig {
    /**
     * The list of Payload converters for the service to convert data from the structure and format specified by the Diffusion topic. If more than one converter is provided in the list,
     * they will be applied sequentially for payload conversion. If it is not specified, a default converter will be used according to the topic type in the topic specification for the topic
     * update.
     */
    @JsonPropertyDescription("The list of Payload converters for the service to convert data from the structure and format specified by the " +
        "Diffusion topic. If more than one converter is provided in the list, they will be applied sequentially for payload conversion. If it " +
        "is not specified, a default converter will be used according to the topic type in the topic specification for the topic update.")
    private List<PayloadConverterConfiguration> payloadConverters;

    /**
     * Returns the list as stored, which is null when no converters were given; a null list is
     * omitted from JSON output by the NON_NULL rule.
     */
    public List<PayloadConverterConfiguration> getPayloadConverters() {
        return this.payloadConverters;
    }

    /**
     * The parent constructor runs first on the same builder. The list is then stored by reference,
     * so later changes to the list passed to the builder show through this object.
     */
    @SuppressWarnings({"all", "PMD"})
    protected SinkFrameworkConfig(SinkFrameworkConfigBuilder<?, ?> b) {
        super(b);
        this.payloadConverters = b.payloadConverters;
    }

    @SuppressWarnings({"all", "PMD"})
    public static SinkFrameworkConfigBuilder<?, ?> builder() {
        return new SinkFrameworkConfigBuilderImpl();
    }

    /**
     * Leaves payloadConverters null; inherited fields get whatever the parent's no-argument
     * constructor sets.
     */
    public SinkFrameworkConfig() {
    }

    /**
     * Checks canEqual and the parent's fields first, then compares the converter lists element by
     * element in order, with null equal only to null.
     */
    @Override
    @SuppressWarnings({"all", "PMD"})
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SinkFrameworkConfig)) return false;
        final SinkFrameworkConfig other = (SinkFrameworkConfig) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final java.lang.Object this$payloadConverters = this.getPayloadConverters();
        final java.lang.Object other$payloadConverters = other.getPayloadConverters();
        if (this$payloadConverters == null ? other$payloadConverters != null : !this$payloadConverters.equals(other$payloadConverters))
            return false;
        return true;
    }

    @Override
    @SuppressWarnings({"all", "PMD"})
    protected boolean canEqual(final Object other) {
        return other instanceof SinkFrameworkConfig;
    }

    /**
     * Extends the parent's hash with the list's, using 59 as multiplier and 43 for a null list.
     */
    @Override
    @SuppressWarnings({"all", "PMD"})
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final java.lang.Object $payloadConverters = this.getPayloadConverters();
        result = result * PRIME + ($payloadConverters == null ? 43 : $payloadConverters.hashCode());
        return result;
    }

    /**
     * Binds both type parameters, so self() returns this builder and build() creates a
     * SinkFrameworkConfig from its values.
     */
    @SuppressWarnings({"all", "PMD"})
    private static final class SinkFrameworkConfigBuilderImpl extends SinkFrameworkConfig.SinkFrameworkConfigBuilder<SinkFrameworkConfig, SinkFrameworkConfigBuilderImpl> {
        @Override
        protected SinkFrameworkConfigBuilderImpl self() {
            return this;
        }

        @Override
        public SinkFrameworkConfig build() {
            return new SinkFrameworkConfig(this);
        }
    }

    @SuppressWarnings({"all", "PMD"})
    public static abstract class SinkFrameworkConfigBuilder<C extends SinkFrameworkConfig, B extends SinkFrameworkConfig.SinkFrameworkConfigBuilder<C, B>> extends HybridSinkFrameworkConfig.HybridSinkFrameworkConfigBuilder<C, B> {
        @SuppressWarnings({"all", "PMD"})
        private List<PayloadConverterConfiguration> payloadConverters;

        // Replaces any earlier list rather than appending to it, and accepts null.
        @SuppressWarnings({"all", "PMD"})
        public B payloadConverters(List<PayloadConverterConfiguration> payloadConverters) {
            this.payloadConverters = payloadConverters;
            return self();
        }

        @Override
        @SuppressWarnings({"all", "PMD"})
        protected abstract B self();

        @Override
        @SuppressWarnings({"all", "PMD"})
        public abstract C build();

        @Override
        @SuppressWarnings({"all", "PMD"})
        public String toString() {
            return "SinkFrameworkConfig.SinkFrameworkConfigBuilder(super=" + super.toString() + ", payloadConverters=" + this.payloadConverters + ")";
        }
    }
}
