package com.dortaria.diffusion.gateway.control;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * This provides the ability to Remote Gateway Control
 */
public interface GatewayControl extends Feature {

    /**
     * Gets the gateway configuration from a specified client.
     *
     * @param clientId the identification of the target client
     * @return the client configuration if available
     */
    CompletableFuture<ClientConfiguration> getConfiguration(SessionId clientId);

    /**
     * Gets the status from the specified client.
     *
     * @param clientId the identification of the target client
     * @return the client status if available
     */
    CompletableFuture<ClientStatus> getStatus(SessionId clientId);

    /**
     * Lists the operations for the specified client.
     *
     * @param clientId the identification of the target client
     * @return the operations on the client
     */
    CompletableFuture<ClientOperations> getOperations(SessionId clientId);

    /**
     * Gets remote operation information from a client.
     *
     * @param clientId the identification of the target client
     * @param operation The operation name
     * @return the operation details if available
     */
    CompletableFuture<Gateway.OperationDetail> getOperationDetail(SessionId clientId, String operation);

    /**
     * Invokes a remote operation on a client.
     *
     * @param clientId the identification of the target client
     * @param operation The operation name
     * @param input The input
     * @return the response output if available
     */
    CompletableFuture<OperationResponse> invokeOperation(SessionId clientId, String operation, String input);

    /**
     * Lists all clients that this session knows about.
     *
     * @return the client keys
     */
    CompletableFuture<List<ClientKey>> getClients();

    /**
     * Lists details of the active clients
     *
     * @param clientTypes The client types to fetch details of or empty to fetch details of all clients.
     * @param clientIds The client ids to fetch details of or empty to fetch details of all clients.
     * @return the active client details
     */
    CompletableFuture<List<ClientDetail>> getClientDetails(Set<String> clientTypes, Set<String> clientIds);

    /**
     * Gets the service types supported on a specified client.
     *
     * @param clientId the identification of the target client
     * @return the client service types if available
     */
    CompletableFuture<ClientServiceTypes> getServiceTypes(SessionId clientId);

    /**
     * Gets the services on a specified client.
     *
     * @param clientId the identification of the target client
     * @return the client services if available
     */
    CompletableFuture<ClientServices> getServices(SessionId clientId);

    /**
     * Gets the gateway configuration from a specified service on a client.
     *
     * @param clientId the identification of the target client
     * @param serviceId The service identity
     * @return the client configuration if available
     */
    CompletableFuture<ClientConfiguration> getServiceConfiguration(SessionId clientId, Gateway.ServiceId serviceId);

    /**
     * Gets the status from a service on a client.
     *
     * @param clientId the identification of the target client
     * @param serviceId The service identity
     * @return the client status if available
     */
    CompletableFuture<ClientStatus> getServiceStatus(SessionId clientId, Gateway.ServiceId serviceId);

    /**
     * Lists the operations from a service on a client.
     *
     * @param clientId the identification of the target client
     * @param serviceId The service identity
     * @return the operations on the client
     */
    CompletableFuture<ClientOperations> getServiceOperations(SessionId clientId, Gateway.ServiceId serviceId);

    /**
     * Gets remote operation information from a service on a client.
     *
     * @param clientId the identification of the target client
     * @param serviceId The service identity
     * @param operation The operation name
     * @return the operation details if available
     */
    CompletableFuture<Gateway.OperationDetail> getServiceOperationDetail(
        SessionId clientId,
        Gateway.ServiceId serviceId,
        String operation);

    /**
     * Invokes a remote operation on a client.
     *
     * @param clientId the identification of the target client
     * @param serviceId The service identity
     * @param operation The operation name
     * @param input The input
     * @return the response output if available
     */
    CompletableFuture<OperationResponse> invokeServiceOperation(
        SessionId clientId,
        Gateway.ServiceId serviceId,
        String operation,
        String input);

    /**
     * Adds a service to a client.
     *
     * @param clientId the identification of the target client
     * @param type The service type
     * @param name The service name
     * @param description The service description
     * @param configuration The configuration
     * @return the service detail that has been added
     */
    CompletableFuture<Gateway.ServiceDetail> addService(
        SessionId clientId,
        String type,
        String name,
        String description,
        String configuration);

    /**
     * Updates a service on a client.
     *
     * @param clientId the identification of the target client
     * @param serviceId The service identity
     * @param description The description
     * @param configuration The configuration
     * @return the updated service detail
     */
    CompletableFuture<Gateway.ServiceDetail> updateService(
        SessionId clientId,
        Gateway.ServiceId serviceId,
        String description,
        String configuration);

    /**
     * Removes a service on a client.
     *
     * @param clientId the identification of the target client
     * @param serviceId The service identity
     * @return a future for the removal
     */
    CompletableFuture<?> removeService(
        SessionId clientId,
        Gateway.ServiceId serviceId);

    /**
     * Registers the provided client.
     *
     * @param type the target client type
     * @param id the target client id
     */
    CompletableFuture<?> registerClient(String type, String id);

    /**
     * Removes the provided client.
     *
     * @param type the target client type
     * @param id the target client id
     */
    CompletableFuture<?> removeClient(String type, String id);

    /**
     * Particulars of a client
     */
    interface ClientKey {

        /**
         * @return the client type
         */
        String getType();

        /**
         * @return the client id
         */
        String getId();
    }

    /**
     * Details of a client.
     */
    interface ClientDetail {
        /**
         * Type and id identifying the client.
         */
        ClientKey getKey();
        /**
         * Connection details for the client.
         */
        ConnectedClientDetails getConnectedClientDetails();
    }

    /**
     * Details of a connected client.
     */
    interface ConnectedClientDetails {
        /**
         * Id of the session marked active for the client.
         */
        String getActiveSessionId();
        /**
         * Ids of the client's other, passive sessions.
         */
        Set<String> getPassiveSessionIds();
        /**
         * How the client's configuration is managed.
         */
        Gateway.ConfigurationMode getConfigurationMode();
    }

    /**
     * The client configuration.
     */
    interface ClientConfiguration {

        /**
         * @return the configuration schema
         */
        String getSchema();

        /**
         * @return the configuration value
         */
        String getConfiguration();
    }

    /**
     * The client status.
     */
    interface ClientStatus {

        /**
         * @return a list of status items
         */
        List<Gateway.StatusItem> getStatusItems();
    }

    /**
     * The client operations.
     */
    interface ClientOperations {

        /**
         * @return a list of operations
         */
        List<Gateway.Operation> getOperations();
    }

    /**
     * The result of an operation invocation.
     */
    interface OperationResponse {

        /**
         * @return the operation's response data
         */
        String getOutput();
    }

    /**
     * The client service types.
     */
    interface ClientServiceTypes {

        /**
         * @return a list of service types
         */
        List<Gateway.ServiceType> getServiceTypes();
    }

    /**
     * The client services.
     */
    interface ClientServices {

        /**
         * @return a list of services
         */
        List<Gateway.ServiceDetail> getServices();
    }
}
