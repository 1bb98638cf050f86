package com.pridelia.gateway.adapter.amqp;

import com.pridelia.gateway.framework.ApplicationContext;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfig;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.TopicProperties;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Plain stand-ins for the framework objects that the gateway framework hands to an adapter:
 * service definitions and shared configs as the configuration file gives them, a publisher that
 * records what it is asked to publish, and a state handler that records reported statuses.
 */
final class TestServices {

    private TestServices() { }

    /**
     * The AMQP_SERVER shared config with the given connection parameters.
     */
    static SharedConfig amqpServer(String name, Map<String, Object> amqpServerConnection) {
        final Map<String, Object> parameters = Map.of("amqpServerConnection", amqpServerConnection);
        final UUID id = UUID.randomUUID();
        return new SharedConfig() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getId() {
                return id;
            }

            @Override
            public String getType() {
                return AmqpAdapterApplication.AMQP_SERVER_SHARED_CONFIG;
            }

            @Override
            public Map<String, Object> getParameters() {
                return parameters;
            }
        };
    }

    /**
     * A service definition of the given type, parameters and (possibly null) shared config.
     */
    static ServiceDefinition service(String name, String type, Map<String, Object> parameters, SharedConfig shared) {
        final UUID id = UUID.randomUUID();
        final ServiceMode mode = type.endsWith("POLLER") ? ServiceMode.POLLING_SOURCE : ServiceMode.STREAMING_SOURCE;
        final ServiceType serviceType = new ServiceType() {
            @Override
            public String getName() {
                return type;
            }

            @Override
            public ServiceMode getMode() {
                return mode;
            }

            @Override
            public String getDescription() {
                return type;
            }

            @Override
            public String getSchema() {
                return "{}";
            }
        };
        return new ServiceDefinition() {
            @Override
            public String getServiceName() {
                return name;
            }

            @Override
            public UUID getId() {
                return id;
            }

            @Override
            public ServiceType getServiceType() {
                return serviceType;
            }

            @Override
            public SharedConfig getSharedConfig() {
                return shared;
            }

            @Override
            public Map<String, Object> getParameters() {
                return parameters;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /**
     * An application context with the given executor and metrics disabled.
     */
    static ApplicationContext context(ScheduledExecutorService executor) {
        return new ApplicationContext() {
            @Override
            public String getId() {
                return "amqp-test";
            }

            @Override
            public boolean isMetricsEnabled() {
                return false;
            }

            @Override
            public Map<String, Object> getGlobalConfiguration() {
                return Map.of();
            }

            @Override
            public ScheduledExecutorService getExecutorService() {
                return executor;
            }
        };
    }

    /**
     * One publish request: the server topic path and the payload handed over.
     */
    record Update(String topicPath, Object payload) { }

    /**
     * Records each publish request and completes it at once.
     */
    static final class RecordingPublisher implements Publisher {
        final BlockingQueue<Update> updates = new LinkedBlockingQueue<>();

        @Override
        public CompletableFuture<?> publish(String topicPath, Object payload) {
            updates.add(new Update(topicPath, payload));
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<?> publish(String topicPath, Object payload, TopicProperties topicProperties) {
            return publish(topicPath, payload);
        }

        @Override
        public CompletableFuture<?> applyJSONPatch(String topicPath, String patch) {
            throw new AssertionError("not used by the AMQP adapter");
        }

        @Override
        public CompletableFuture<?> remove(String topics) {
            throw new AssertionError("not used by the AMQP adapter");
        }

        @Override
        public void setInitialJSONValueForPatchUpdates(String topic, String jsonText) {
            throw new AssertionError("not used by the AMQP adapter");
        }

        @Override
        public CompletableFuture<?> addMissingTopicHandler(String topicSelector, MissingTopicNotificationHandler handler) {
            throw new AssertionError("not used by the AMQP adapter");
        }

        @Override
        public CompletableFuture<?> removeMissingTopicHandler(String topicSelector) {
            throw new AssertionError("not used by the AMQP adapter");
        }

        @Override
        public TopicProperties getConfiguredTopicProperties() {
            return null;
        }
    }

    /**
     * Records reported statuses; the service is always active.
     */
    static final class RecordingStateHandler implements StateHandler {
        final List<Status> statuses = new CopyOnWriteArrayList<>();

        @Override
        public CompletableFuture<ServiceState> reportStatus(Status status, String title, String description) {
            statuses.add(status);
            return CompletableFuture.completedFuture(ServiceState.ACTIVE);
        }

        @Override
        public ServiceState getState() {
            return ServiceState.ACTIVE;
        }
    }
}
