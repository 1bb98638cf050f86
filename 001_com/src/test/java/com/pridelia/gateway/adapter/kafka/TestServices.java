package com.pridelia.gateway.adapter.kafka;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfig;

import java.util.Map;
import java.util.UUID;

/**
 * What the framework hands the Kafka application, for tests of its configuration rules.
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
}
