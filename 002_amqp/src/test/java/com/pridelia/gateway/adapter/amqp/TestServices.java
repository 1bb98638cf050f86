package com.pridelia.gateway.adapter.amqp;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfig;

import java.util.Map;
import java.util.UUID;

/**
 * Plain stand-ins for the service definitions and shared configs that the gateway framework hands
 * to an adapter, as the configuration file gives them.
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
}
