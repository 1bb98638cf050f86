/*
 * Serves as the gateway application for a streaming source that mirrors Redis values as topics.
 * The framework hands it an executor in initialize and a meter registry through
 * initializeGatewayMeterRegistry, then calls addStreamingSource once per configured service.
 * addStreamingSource reads and checks that service's parameters, builds a RedisURI with optional
 * credentials, wraps the publisher, and hands all of it to a RedisSourceHandler along with a
 * per-service metrics service. start launches the Prometheus server on the shared executor and
 * stop cleans it up, and both return an already completed future. The executor and registry are
 * shared fields, so initialize and the registry call must come before any addStreamingSource.
 */
package com.pridelia.gateway.adapter.redis;

import com.pridelia.gateway.adapter.redis.metrics.AdapterMetricsService;
import com.pridelia.gateway.adapter.redis.source.Common;
import com.pridelia.gateway.adapter.redis.source.PublisherDelegate;
import com.pridelia.gateway.adapter.redis.source.RedisProvider;
import com.pridelia.gateway.adapter.redis.source.RedisSourceHandler;
import com.pridelia.gateway.framework.ApplicationContext;
import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.StreamingSourceHandler;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.MetricsHandler;

import io.lettuce.core.RedisURI;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for the Redis adapter.
 */
@NotThreadSafe
public final class Adapter implements GatewayApplication
{

    private static final Logger LOG = LoggerFactory.getLogger(Adapter.class);
    /**
     * Read once when the class loads and offered as the configuration schema of the single service
     * type declared in getApplicationDetails.
     */
    private static final String REDIS_2_DIFFUSION_SCHEMA =
        Common.getResourceFileAsString(Adapter.class, "redis-to-diffusion.schema.json");

    /**
     * Parameter whose value is a nested map of username and password; its mere presence turns on
     * credential handling.
     */
    private static final String CREDS_KEY = "redisCredentials";

    private final MetricsHandler metricsHandler;

    /**
     * Null until initialize runs; start and every handler built by addStreamingSource use this
     * same executor.
     */
    private ScheduledExecutorService executorService;
    /**
     * Null until initializeGatewayMeterRegistry runs; buildMetricsService registers each service's
     * meters into it.
     */
    private MeterRegistry meterRegistry;

    /**
     * Instantiate an adapter. This performs no work.
     *
     * @param metricsHandler The metricsHandler for Prometheus
     */
    Adapter(final MetricsHandler metricsHandler)
    {
        this.metricsHandler = metricsHandler;
    }

    @Override
    public void initialize(final ApplicationContext newApplicationContext) throws ApplicationConfigurationException
    {
        LOG.debug("initialize");

        this.executorService = newApplicationContext.getExecutorService();
    }

    @Override
    public CompletableFuture<?> start()
    {
        LOG.debug("Starting");

        try
        {
            // The IOException is rethrown unchecked, so a failed start surfaces as a thrown
            // exception rather than as a failed future.
            metricsHandler.initializePrometheusServer(executorService);
        }
        catch (IOException ex)
        {
            throw new ApplicationInitializationException("Failed to initialize Prometheus server", ex);
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<?> stop()
    {
        LOG.info("Stopping");

        metricsHandler.cleanup();

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public ApplicationDetails getApplicationDetails() throws ApplicationConfigurationException
    {
        // Declares exactly one service type, in streaming-source mode, which is why
        // addStreamingSource is the only handler factory overridden here.
        return DiffusionGatewayFramework.newApplicationDetailsBuilder()
            .addServiceType(
                "RedisToDiffusion",
                ServiceMode.STREAMING_SOURCE,
                "Reflect Redis values as Diffusion topics",
                REDIS_2_DIFFUSION_SCHEMA
            )
            .build("RedisAdapter", 1);
    }

    @Override
    public StreamingSourceHandler addStreamingSource(
        final ServiceDefinition serviceDefinition,
        final Publisher publisher,
        final StateHandler stateHandler
    ) throws InvalidConfigurationException
    {
        LOG.debug("addStreamingSource");

        final Map<String, Object> params = serviceDefinition.getParameters();

        final RedisURI redisURI = parseRedisURI(Common.getParam(params, "redisURI", String.class, "redis://localhost"));
        final double redisReconnectionIntervalSeconds =
            Common.getParam(params, "redisReconnectionIntervalSeconds", Double.class, 2.0);
        // The lower bound is 0.1 seconds, so 0.05 is rejected while the default of 2.0 passes.
        if (redisReconnectionIntervalSeconds < 0.1)
        {
            throw new InvalidConfigurationException("redisReconnectionIntervalSeconds cannot be less than 0.1");
        }
        final String keyFilter = Common.getParam(params, "keyFilter", String.class, "*");
        final int batchSize = Common.getParam(params, "batchSize", Integer.class, 1024);
        final int batchTimeout = Common.getParam(params, "batchTimeoutSeconds", Integer.class, 5);
        // batchSize must be at least 1; the default is 1024, and 0 or any negative value is
        // rejected.
        if (batchSize < 1)
        {
            throw new InvalidConfigurationException("batchSize cannot be less than 1");
        }
        final String keyDelimStr = Common.getParam(params, "keyDelimiter", String.class, null);
        // A delimiter, if given, must be exactly one character: ":" is accepted, while "::" and
        // the empty string are both rejected.
        if (keyDelimStr != null && keyDelimStr.length() != 1)
        {
            throw new InvalidConfigurationException("If present a keyDelimiter cannot be longer than 1 character");
        }
        // Null means no delimiter is passed on, so the handler gets no delimiter at all.
        final Character keyDelim = keyDelimStr == null ? null : keyDelimStr.charAt(0);

        // The credentials provider is set on the same RedisURI instance before it is given to the
        // handler, so connections opened from that URI use it.
        if (params.containsKey(CREDS_KEY))
        {
            final RedisServerCredentials credentials =
                RedisServerCredentials.fromConfig(Common.getParam(params, CREDS_KEY, Map.class, null));
            redisURI.setCredentialsProvider(credentials.createCredsProvider());
        }

        final String topicPathPrefix = Common.getParam(params, "topicPathPrefix", String.class, "redis/");

        @SuppressWarnings({ "TypeMayBeWeakened", "RedundantTypeArguments" })
        final RedisProvider redisProvider = new RedisProvider.Default();

        final PublisherDelegate publisherDelegate;
        // Publishers that implement CustomPublisher get the custom delegate, and all others get
        // the default one, so the handler only ever sees a PublisherDelegate.
        if (publisher instanceof CustomPublisher)
        {
            publisherDelegate = new PublisherDelegate.CustomPublisherDelegate((CustomPublisher) publisher);
        }
        else
        {
            publisherDelegate = new PublisherDelegate.DefaultPublisherDelegate(publisher);
        }

        // The service name is used twice, once to tag this service's meters and once as the
        // handler's own name.
        return new RedisSourceHandler(
            publisherDelegate,
            redisURI,
            redisProvider,
            executorService,
            stateHandler,
            buildMetricsService(serviceDefinition.getServiceName()),
            keyFilter,
            batchSize,
            batchTimeout,
            keyDelim,
            topicPathPrefix,
            serviceDefinition.getServiceName(),
            redisReconnectionIntervalSeconds
        );
    }

    @Override
    public GatewayMeterRegistry initializeGatewayMeterRegistry(final Map<String, Object> globalParams)
    {
        // Stored so that services added later register their meters into this registry; the
        // returned lambda reads the field each time it is called.
        meterRegistry = metricsHandler.initializeMeterRegistry(globalParams);

        return () -> meterRegistry;
    }

    private AdapterMetricsService buildMetricsService(
        final String serviceName)
    {
        return AdapterMetricsService.build(
            serviceName,
            meterRegistry
        );
    }

    private static RedisURI parseRedisURI(final String redisURIStr) throws InvalidConfigurationException
    {
        try
        {
            // RedisURI.create throws IllegalArgumentException for a malformed string, which is
            // turned into the checked configuration exception with the offending text quoted.
            return RedisURI.create(redisURIStr);
        }
        catch (IllegalArgumentException ex)
        {
            throw new InvalidConfigurationException("Invalid Redis URI \"" + redisURIStr + "\"", ex);
        }
    }

}
