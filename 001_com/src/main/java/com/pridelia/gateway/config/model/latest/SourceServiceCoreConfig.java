package com.pridelia.gateway.config.model.latest;

/**
 * Core configuration of a source (polling or streaming) service.
 */
public abstract class SourceServiceCoreConfig extends ServiceCoreConfiguration {

    /**
     * Narrowed so any source core config exposes the source framework fields.
     */
    @Override
    public abstract SourceFrameworkConfig getFrameworkConfig();

    protected SourceServiceCoreConfig(SourceServiceCoreConfigBuilder<?, ?> b) {
        super(b);
    }

    protected SourceServiceCoreConfig() {
    }

    /**
     * Subclasses narrow this further, so different source kinds compare unequal.
     */
    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof SourceServiceCoreConfig;
    }

    /**
     * Builder of a source core configuration.
     *
     * @param <C> the built type
     * @param <B> the builder type
     */
    public abstract static class SourceServiceCoreConfigBuilder<
        C extends SourceServiceCoreConfig, B extends SourceServiceCoreConfigBuilder<C, B>>
        extends ServiceCoreConfiguration.ServiceCoreConfigurationBuilder<C, B> {
    }
}
