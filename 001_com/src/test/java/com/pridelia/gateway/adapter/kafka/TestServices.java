package com.pridelia.gateway.adapter.kafka;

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

import java.util.AbstractMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

/**
 * What the framework hands the Kafka application, for tests that run its services without a
 * session.
 */
final class TestServices {

    private TestServices() {
    }

    /**
     * A service definition, with an optional Kafka cluster shared configuration.
     */
    static final class Definition implements ServiceDefinition {
        private final String name;
        private final Map<String, Object> parameters;
        private final Map<String, Object> sharedParameters;

        Definition(String name, Map<String, Object> parameters, Map<String, Object> sharedParameters) {
            this.name = name;
            this.parameters = parameters;
            this.sharedParameters = sharedParameters;
        }

        @Override
        public String getServiceName() {
            return name;
        }

        @Override
        public UUID getId() {
            return UUID.nameUUIDFromBytes(name.getBytes());
        }

        @Override
        public ServiceType getServiceType() {
            return new ServiceType() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public ServiceMode getMode() {
                    return null;
                }

                @Override
                public String getDescription() {
                    return name;
                }

                @Override
                public String getSchema() {
                    return null;
                }
            };
        }

        @Override
        public SharedConfig getSharedConfig() {
            if (sharedParameters == null) {
                return null;
            }
            return new SharedConfig() {
                @Override
                public String getName() {
                    return "cluster";
                }

                @Override
                public UUID getId() {
                    return UUID.nameUUIDFromBytes(getName().getBytes());
                }

                @Override
                public String getType() {
                    return KafkaAdapterApplication.KAFKA_CLUSTER_SHARED_CONFIG;
                }

                @Override
                public Map<String, Object> getParameters() {
                    return sharedParameters;
                }
            };
        }

        @Override
        public Map<String, Object> getParameters() {
            return parameters;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A publisher that records what it is asked to publish ("path" to the value) and remove
     * ("-selector" to null).
     */
    static final class RecordingPublisher implements Publisher {
        final BlockingQueue<Map.Entry<String, Object>> calls = new LinkedBlockingQueue<>();

        @Override
        public CompletableFuture<?> publish(String topicPath, Object payload) {
            calls.add(new AbstractMap.SimpleEntry<>(topicPath, payload));
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<?> publish(String topicPath, Object payload, TopicProperties topicProperties) {
            return publish(topicPath, payload);
        }

        @Override
        public CompletableFuture<?> applyJSONPatch(String topicPath, String patch) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<?> remove(String topics) {
            calls.add(new AbstractMap.SimpleEntry<>("-" + topics, null));
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void setInitialJSONValueForPatchUpdates(String topic, String jsonText) {
        }

        @Override
        public CompletableFuture<?> addMissingTopicHandler(String topicSelector,
            MissingTopicNotificationHandler handler) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<?> removeMissingTopicHandler(String topicSelector) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public TopicProperties getConfiguredTopicProperties() {
            return null;
        }
    }

    /**
     * A state handler that records the last status reported.
     */
    static final class LastStatus implements StateHandler {
        volatile String last;

        @Override
        public CompletableFuture<ServiceState> reportStatus(Status status, String title, String description) {
            last = status + " " + description;
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public ServiceState getState() {
            return null;
        }
    }

    /**
     * The application context, without metrics.
     */
    static final class Context implements ApplicationContext {
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        @Override
        public String getId() {
            return "kafka-test";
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
    }
}
