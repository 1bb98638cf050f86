package com.pridelia.gateway.metrics;

import com.pridelia.gateway.config.model.latest.MetricsConfig;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.config.MeterFilter;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator to decorate a {@link MeterRegistry} by configuring common tags, meter filters and
 * binding base and custom metrics.
 */
@Immutable
public final class MeterRegistryDecorator {

    private static final Logger LOG = LoggerFactory.getLogger(MeterRegistryDecorator.class);
    /**
     * Meter names are built from these prefixes, for example DIFFUSION_PREFIX is
     * "gateway.diffusion.".
     */
    public static final String PREFIX = "gateway.";
    public static final String DIFFUSION_PREFIX = PREFIX + "diffusion.";
    static final String TAG_KEY_APP_TYPE = "app.type";
    static final String TAG_KEY_APP_ID = "app.id";

    private MeterRegistryDecorator() {
        // NO-OP
    }

    /**
     * Decorate the meter registry with some configurations. The decorator first checks if the metrics is enabled for
     * this Data Set Gateway. If not, it denies all metrics. If enabled, the decorator does the following:
     *
     * <ol>
     *      <li>Configures common tags for metrics like app type, app id for this Data Set Gateway.</li>
     *      <li>Denies metrics where one of the tags is 'None'. By this way, we can make sure that only
     *      properly configured meters are exposed</li>
     *      <li>Configures metric name prefixes which the application wants to ignore, as listed in the
     *      metrics configuration.</li>
     *      <li>Registers meter bindings for standard metrics like 'jvm', 'system', etc</li>
     * </ol>
     *
     * If meter registry is not accessible, exception is thrown.
     *
     * @param meterRegistry the meter registry
     * @param metricsConfig metrics configuration
     * @param applicationType service application type
     * @param applicationId service application id
     * @exception IllegalStateException if meter registry is {@code null}
     */
    public static void decorate(
        final MeterRegistry meterRegistry,
        final MetricsConfig metricsConfig,
        final String applicationType,
        final String applicationId
    ) throws IllegalStateException {
        if (meterRegistry == null) {
            throw new IllegalStateException("Meter registry for collecting metrics is null");
        }

        // isEnabled must not return null, since unboxing a null Boolean throws
        // NullPointerException.
        final Boolean enabled = metricsConfig.isEnabled();
        if (!enabled) {
            LOG.info("Gateway metrics is not enabled. " +
                    "Hence, any metrics of application will not be exposed.");
            // Denies every meter registered later on this registry, so nothing from the
            // application is exported.
            meterRegistry.config().meterFilter(MeterFilter.deny());
            return;
        }

        // Configure common tags
        meterRegistry.config()
            .commonTags(TAG_KEY_APP_TYPE, applicationType, TAG_KEY_APP_ID, applicationId)
            // Filter metrics where one of the tag value is 'None'
            .meterFilter(MeterFilter.deny(id -> id.getTags().stream()
                .anyMatch(tag -> "None".equals(tag.getValue()))));

        // Filter metrics which starts with a particular configured prefix
        for (final String prefix : metricsConfig.getFilterMetricsPrefixes()) {
            LOG.info("Metrics starting with '{}' id will be ignored", prefix);
            // Prefixes are matched against full meter names, so "gateway." would hide every
            // gateway meter.
            meterRegistry.config().meterFilter(MeterFilter.denyNameStartsWith(prefix));
        }

        // Bind JVM, system related metric to default meter registry
        new ClassLoaderMetrics().bindTo(meterRegistry);
        new JvmMemoryMetrics().bindTo(meterRegistry);
        new JvmGcMetrics().bindTo(meterRegistry);
        new ProcessorMetrics().bindTo(meterRegistry);
        new JvmThreadMetrics().bindTo(meterRegistry);
    }
}
