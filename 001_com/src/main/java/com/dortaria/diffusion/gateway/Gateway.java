package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client interface for Gateway functionality.
 * Provides methods to register a gateway session and add services
 * hosted by the gateway.
 * <p>
 * To open a gateway session, invoke {@link DiffusionGateway#sessions(String, String)}
 * to obtain a {@link SessionFactory session factory} and then {@link SessionFactory#open(String) open}
 * a {@link Session session} connected to a Diffusion server.
 * Once opened, access the {@link Gateway} feature (using {@link Session#feature(Class)}) and invoke one of the
 * register methods. When successfully registered, the returned
 * {@link CompletableFuture}s will complete.
 *
 * @see DiffusionGateway
 * @see SessionFactory
 * @see Session
 * @see #register(RequestStream)
 * @see #register(RequestStream, String, String)
 * @see #register(ServiceRequestStream, List)
 * @see #register(ServiceRequestStream, List, String, String)
 *
 */
public interface Gateway extends Feature {

  /**
   * Gateway configuration mode.
   */
  enum ConfigurationMode {
    /**
     * Static configuration.
     */
    STATIC,
    /**
     * Dynamic configuration.
     */
    DYNAMIC
  }


  /**
   * Gateway validation response.
   */
  enum GatewayValidationResponse {
    /**
     * The gateway configuration is valid; active.
     */
    VALID_ACTIVE,
    /**
     * The gateway configuration is valid; passive.
     */
    VALID_PASSIVE,
    /**
     * The gateway configuration failed validation.
     */
    VALIDATION_FAILED
  }

  /**
   * Gateway status item.
   * Each item has a level indicating its importance; a timestamp;
   * a human-readable title; and optionally a more descriptive text message.
   *
   */
  interface StatusItem {

    /**
     * Level.
     */
    enum Level {
      /**
       * Green.
       */
      GREEN,

      /**
       * Amber.
       */
      AMBER,

      /**
       * Red.
       */
      RED
    }

    /**
     * Return the status item level.
     *
     * @return level
     */
    Level getLevel();

    /**
     * Return the status item timestamp.
     *
     * @return timestamp
     */
    Instant getTimestamp();

    /**
     * Return the status item title.
     *
     * @return title
     */
    String getTitle();

    /**
     * Return the status item description.
     *
     * @return description
     */
    String getDescription();

  }

  /**
   * Gateway operation summary.
   * Each item has a name and a summary text.
   *
   */
  interface Operation {

    /**
     * Return the name.
     *
     * @return name
     */
    String getName();

    /**
     * Return the summary.
     *
     * @return summary
     */
    String getSummary();

  }

  /**
   * Gateway operation detail.
   *
   */
  interface OperationDetail {

    /**
     * Return the description.
     * @return description
     */
    String getDescription();

    /**
     * Return the input schema.
     * @return schema
     */
    String getInputSchema();

    /**
     * Return the output schema.
     * @return schema
     */
    String getOutputSchema();

  }

  /**
   * Gateway service type.
   *
   */
  interface ServiceType {

    /**
     * Return the type.
     *
     * @return type.
     */
    String getName();

    /**
     * Return the description.
     *
     * @return description
     */
    String getDescription();

    /**
     * Return the configuration schema.
     *
     * @return the schema
     */
    String getSchema();

    /**
     * Return whether this service type is a shared configuration type.
     *
     * @return true/false
     */
    boolean isSharedConfig();

  }

  /**
   * Gateway service request stream.
   *
   * Responders must only be triggered once.
   */
  interface ServiceRequestStream extends RequestStream {

    /**
     * Add a service.
     * By default the request fails as not supported.
     *
     * @param type        service type
     * @param name        service name
     * @param description service description
     * @param config      service configuration
     * @param responder   host a request stream for a hosted service
     */
    default void addService(
        String type,
        String name,
        String description,
        String config,
        AddServiceResponder responder) {
      // Default for streams that host no services: every add request is rejected. An override must
      // trigger the responder exactly once, either responding with the new service or failing.
      responder.fail("Adding a service is not supported");
    }

    /**
     * Update a service.
     * By default the request fails as not supported.
     *
     * @param type        service type
     * @param name        service name
     * @param description service description
     * @param config      service configuration
     * @param responder   host a request stream for a hosted service
     */
    default void updateService(
        String type,
        String name,
        String description,
        String config,
        UpdateServiceResponder responder) {
      // Updates are rejected unless overridden. An override must still trigger the responder
      // exactly once.
      responder.fail("Updating a service is not supported");
    }

    /**
     * Remove a service.
     * By default the request fails as not supported.
     *
     * @param type      service type
     * @param name      service name
     * @param responder removing was successful
     */
    default void removeService(
        String type,
        String name,
        RemoveServiceResponder responder) {
      // Removals are rejected unless overridden. A successful override calls the no-argument
      // respond() once.
      responder.fail("Removing a service is not supported");
    }

  }

  /**
   * Service id.
   *
   */
  interface ServiceId {

    /**
     * Return the service type.
     *
     * @return type
     */
    String getType();

    /**
     * Return the service name.
     *
     * @return name
     */
    String getName();

  }

  /**
   * Detail about a service.
   *
   */
  interface ServiceDetail {

    /**
     * Return the service id.
     *
     * @return id
     */
    ServiceId getId();

    /**
     * Return the description.
     *
     * @return description
     */
    String getDescription();

    /**
     * Return the configuration.
     *
     * @return configuration
     */
    String getConfiguration();

  }

  /**
   * Gateway service.
   *
   */
  interface Service {

    /**
     * Return the {@link RequestStream} to handle gateway requests
     * to this service.
     *
     * @return the stream
     */
    RequestStream getRequestStream();

    /**
     * Return service detail.
     *
     * @return the detail
     */
    ServiceDetail getDetail();

  }

  /**
   * Client request stream.
   *
   */
  interface RequestStream extends Stream {

    /**
     * Logger.
     */
    Logger LOG = LoggerFactory.getLogger(RequestStream.class);

    /**
     * Return the configuration.
     * By default responds with an empty configuration and schema.
     *
     * @param responder - the configuration responder
     */
    default void getConfiguration(ConfigurationResponder responder) {
      // Answers with an empty configuration and an empty schema name rather than failing. A stream
      // with nothing to configure still completes configuration requests.
      responder.respond("", "");
    }

    /**
     * Return gateway status.
     *
     * @param responder - status responder
     */
    default void getStatus(StatusResponder responder) {
      // An empty list, not a failure: status requests succeed with no items unless overridden.
      responder.respond(Collections.emptyList());
    }

    /**
     * Return all supported operations.
     *
     * @param responder - operations responder
     */
    default void getOperations(OperationsResponder responder) {
      // By default no operations are advertised. This matches the defaults below, which reject
      // every operation name.
      responder.respond(Collections.emptyList());
    }

    /**
     * Return the operation detail.
     * By default fails as the operation does not exist.
     *
     * @param name      operation name
     * @param responder - operation detail responder
     */
    default void getOperationDetail(String name, OperationDetailResponder responder) {
      // The failure message carries the requested name, e.g. "Operation 'reset' does not exist".
      responder.fail("Operation '" + name + "' does not exist");
    }

    /**
     * Invoke a named operation with the given input.
     * By default fails as the operation does not exist.
     *
     * @param name      operation name
     * @param input     input
     * @param responder - invocation responder
     */
    default void invokeOperation(String name, String input, InvocationResponder responder) {
      // The input is ignored, and any name fails the same way as in getOperationDetail.
      responder.fail("Operation '" + name + "' does not exist");
    }

    @Override
    default void onClose() {
      // Closing is only logged, at debug level. Streams holding resources must override this to
      // release them.
      LOG.debug("RequestStream closed");
    }

    @Override
    default void onError(ErrorReason errorReason) {
      // The error is only logged, at warn level, using the reason's string form. Streams that must
      // react to errors override this.
      LOG.warn("RequestStream error " + errorReason);
    }

  }

  /**
   * Gateway registration.
   *
   */
  interface AbstractRegistration {

    /**
     * Return the configuration schema name.
     *
     * @return schema name
     */
    String getSchema();

    /**
     * Return the configuration.
     *
     * @return the configuration.
     */
    String getConfiguration();

  }

  /**
   * Complete a registration.
   *
   */
  interface Registration extends AbstractRegistration {

    /**
     * Complete the registration.
     */
    void complete();

  }

  /**
   * Complete a registration for services.
   *
   */
  interface ServiceRegistration extends AbstractRegistration {

    /**
     * Complete the registration.
     *
     * @param services the services
     */
    void complete(List<Service> services);

  }

  /**
   * Exception thrown when a gateway client is already registered.
   *
   */
  final class GatewayRegistrationException extends SessionException {

    /**
     * A fixed value keeps serialized instances readable as long as the class stays compatible.
     */
    private static final long serialVersionUID = 896937734075529711L;

    /**
     * The possible reasons for raising a GatewayRegistrationException.
     */
    public enum ErrorCode {
      /**
       * There is already a registered gateway client with the same type and id.
       */
      DUPLICATE_CLIENT_REGISTRATION("A gateway client with the same type and id is already registered");

      /**
       * The text without the constant-name prefix that getMessage adds.
       */
      private final String theMessage;

      /**
       * Constructor.
       *
       * @param message the exception message.
       */
      ErrorCode(String message) {
        theMessage = message;
      }

      /**
       * Returns the message for this error code.
       *
       * @return the message.
       */
      public String getMessage() {
        // The result starts with the constant name, e.g. "DUPLICATE_CLIENT_REGISTRATION : A
        // gateway client with the same type and id is already registered".
        return name() + " : " + theMessage;
      }
    }

    /**
     * Never null: a null code fails at the getMessage call in the constructor, before this field
     * is set.
     */
    private final ErrorCode theErrorCode;

    /**
     * Creates a new exception.
     *
     * @param errorCode the error code
     */
    public GatewayRegistrationException(ErrorCode errorCode) {
      // The exception's message is the prefixed text, so it matches getErrorCode().getMessage().
      super(errorCode.getMessage());
      theErrorCode = errorCode;
    }

    /**
     * @return the error code for this instance.
     */
    public ErrorCode getErrorCode() {
      return theErrorCode;
    }

  }

  /**
   * Base responder type.
   *
   */
  interface Responder {

    /**
     * Fail.
     *
     * @param message reason
     */
    void fail(String message);

  }

  /**
   * Responder type for a configuration response.
   *
   */
  interface ConfigurationResponder extends Responder {

    /**
     * Respond with gateway configuration.
     *
     * @param configuration configuration
     * @param schema        configuration schema name
     */
    void respond(String configuration, String schema);

  }

  /**
   * Responder type for a status request.
   *
   */
  interface StatusResponder extends Responder {

    /**
     * Respond with status items.
     *
     * @param items status items
     */
    void respond(List<StatusItem> items);

  }

  /**
   * Responder type for an operations request.
   *
   */
  interface OperationsResponder extends Responder {

    /**
     * Respond with supported operations.
     *
     * @param operations the operations
     */
    void respond(List<Operation> operations);

  }

  /**
   * Responder type for an operation detail request.
   *
   */
  interface OperationDetailResponder extends Responder {

    /**
     * Respond with an operation detail.
     *
     * @param detail the detail
     */
    void respond(OperationDetail detail);

  }

  /**
   * Responder type for an operation invocation request.
   *
   */
  interface InvocationResponder extends Responder {

    /**
     * Respond with an operation result.
     *
     * @param output the output
     */
    void respond(String output);

  }

  /**
   * Responder for add service request.
   *
   */
  interface AddServiceResponder extends Responder {

    /**
     * Respond with active service.
     *
     * @param service the service
     */
    void respond(Service service);

  }

  /**
   * Responder for update service request.
   *
   */
  interface UpdateServiceResponder extends Responder {

    /**
     * Respond with active service.
     *
     * @param service the service
     */
    void respond(Service service);

  }

  /**
   * Responder for removing service request.
   *
   */
  interface RemoveServiceResponder extends Responder {

    /**
     * Respond the service was removed.
     */
    void respond();

  }

  /**
   * Send a validation request for a configuration.
   *
   * @param configurationMode the gateway configuration mode
   * @param configuration
   *          the configuration
   * @return a future that will contain the validation response
   */
  CompletableFuture<GatewayValidationResponse> validate(
      ConfigurationMode configurationMode,
      byte[] configuration);

  /**
   * Register a gateway session.
   *
   * @param stream - the gateway request stream
   * @return a future that will complete when the registration is complete
   */
  CompletableFuture<Registration> register(RequestStream stream);

  /**
   * Register a gateway session with the given type and id.
   *
   * @param stream     - the gateway request stream
   * @param gatewayType
   *          - the gateway type
   * @param gatewayId
   *          - the id
   * @return a future that will complete when the registration is complete
   */
  CompletableFuture<Registration> register(
      RequestStream stream,
      String gatewayType,
      String gatewayId);


  /**
   * Register a gateway session with service types.
   *
   * @param stream - the gateway request stream
   *
   * @param serviceTypes the supported service types
   * @return a future that will complete when the registration is complete
   */
  CompletableFuture<ServiceRegistration> register(ServiceRequestStream stream,
                                                  List<ServiceType> serviceTypes);

  /**
   * Register a gateway session with service types and the given type and id.
   *
   * @param stream     - the gateway request stream
   *
   * @param serviceTypes the supported service types
   * @param gatewayType
   *          - the gateway type
   * @param gatewayId
   *          - the id
   * @return a future that will complete when the registration is complete
   *
   */
  CompletableFuture<ServiceRegistration> register(ServiceRequestStream stream,
                                                  List<ServiceType> serviceTypes,
                                                  String gatewayType,
                                                  String gatewayId);


  /**
   * Send a configuration to the Diffusion server.
   *
   * @param schema the name of schema this configuration is to be used for
   * @param configuration
   *          the configuration
   * @return a future that will complete when saving the configuration is
   *         complete.
   */
  CompletableFuture<?> saveConfiguration(
      String schema,
      String configuration);

}
