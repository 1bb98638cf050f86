package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.SessionFactory;

import java.time.Instant;

/**
 * Entry point for obtaining gateway client sessions to a Diffusion server.
 * <p>
 * A gateway session is used to implement a Diffusion gateway. To create a new
 * session, use a factory returned by {@link #sessions(String, String)}.
 * Using this factory, create a new session by invoking {@link SessionFactory#open(String)}.
 * A successful session is connected to the Diffusion server specified by the given
 * URL.
 * <p>
 * Once a {@link Session} instance is available, access the {@link Gateway} feature using
 * {@link Session#feature(Class)}. See {@link Gateway} for details.
 *
 * @see #sessions(String, String)
 * @see SessionFactory
 * @see Session
 * @see Gateway
 */
public enum DiffusionGateway {
  /**
   * The instance of the client implementation.
   */
  IMPLEMENTATION;

  /**
   * Default maximum queue size.
   */
  public static final int DEFAULT_MAXIMUM_QUEUE_SIZE = 10_000;
  /**
   * Default socket buffer size.
   */
  public static final int DEFAULT_INPUT_BUFFER_SIZE = 512 * 1024;
  /**
   * Default socket buffer size.
   */
  public static final int DEFAULT_OUTPUT_BUFFER_SIZE = 512 * 1024;

  /**
   * Client Implementation API.
   */
  public interface Implementation {

    /**
     * Return a new {@link SessionFactory} for connecting to Diffusion.
     *
     * @param gatewayType the gateway type
     * @param gatewayId   the id
     * @return the session factory
     */
    SessionFactory newSessionFactory(String gatewayType, String gatewayId);

    /**
     * Create new status item.
     * @param level item level
     * @param timestamp item timestamp
     * @param title item title
     * @param description item description
     * @return new status item
     */
    Gateway.StatusItem newStatusItem(
        Gateway.StatusItem.Level level,
        Instant timestamp,
        String title,
        String description);

    /**
     * Create new operation summary.
     *
     * @param name    operation name
     * @param summary short description
     * @return summary
     */
    Gateway.Operation newOperation(String name, String summary);

    /**
     * Create new operation detail.
     *
     * @param description  detail
     * @param inputSchema  input schema name
     * @param outputSchema output schema name
     * @return detail
     */
    Gateway.OperationDetail newOperationDetail(
        String description,
        String inputSchema,
        String outputSchema);

    /**
     * Create a new service type.
     *
     * @param name        service type name
     * @param description short description
     * @param schema      configuration schema name
     * @param sharedConfig false if per-service configuration,
     *        true if all services of this type share the same configuration
     * @return the service type
     */
    Gateway.ServiceType newServiceType(String name, String description,
                               String schema, boolean sharedConfig);

    /**
     * Create a new service.
     *
     * @param type        service type name
     * @param name        service name
     * @param description short description
     * @param configuration service configuration
     * @param stream      service request stream
     * @return the service
     */
    Gateway.Service newService(String type, String name,
                       String description, String configuration,
                       Gateway.RequestStream stream);
  }

  /**
   * The loaded Implementation.
   */
  private Implementation delegate;

  /**
   * Constructor.
   */
  DiffusionGateway() {
    // Looked up by name at runtime. The class must be visible to this enum's class loader and have
    // an accessible no-argument constructor.
    String implementation = "com.dortaria.diffusion.client.impl.GatewayImplementation";
    try {
      // The cast is unchecked. A class that does not implement Implementation only fails at the
      // assignment below, with a ClassCastException this catch does not handle.
      @SuppressWarnings("unchecked")
      Class<? extends Implementation> clazz = (Class<? extends Implementation>) getClass()
          .getClassLoader().loadClass(implementation);

      // Class.newInstance rethrows any exception from the constructor unchanged, checked ones
      // included.
      delegate =  clazz.newInstance();
    }
    catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
      // Thrown while the enum constant is being created. The first use of DiffusionGateway then
      // fails with ExceptionInInitializerError, and later uses with NoClassDefFoundError.
      throw new IllegalArgumentException(e);
    }

  }

  /**
   * Return a new {@link SessionFactory} for connecting to Diffusion.
   *
   * @param gatewayType the gateway type
   * @param gatewayId   the id
   * @return the session factory
   */
  public static SessionFactory sessions(String gatewayType, String gatewayId) {
    // Every static method forwards to the one delegate. If loading failed, none of them can run.
    return IMPLEMENTATION.delegate.newSessionFactory(gatewayType, gatewayId);
  }

  /**
   * Create new status item.
   *
   * @param level       item level
   * @param timestamp   item timestamp
   * @param title       item title
   * @param description item description
   * @return new status item
   */
  public static Gateway.StatusItem newStatusItem(Gateway.StatusItem.Level level, Instant timestamp, String title,
      String description) {
    return IMPLEMENTATION.delegate.newStatusItem(level, timestamp, title, description);
  }

  /**
   * Create new operation item.
   *
   * @param name    operation name
   * @param summary short description
   * @return operation item
   */
  public static Gateway.Operation newOperation(String name, String summary) {
    return IMPLEMENTATION.delegate.newOperation(name, summary);
  }

  /**
   * Create new operation detail.
   *
   * @param description  detail
   * @param inputSchema  input schema name
   * @param outputSchema output schema name
   * @return detail operation
   */
  public static Gateway.OperationDetail newOperationDetail(String description, String inputSchema,
      String outputSchema) {
    return IMPLEMENTATION.delegate.newOperationDetail(description, inputSchema, outputSchema);
  }


  /**
   * Create a new service type.
   *
   * @param name        service type name
   * @param description short description
   * @param schema      configuration schema name
   * @return the new service type
   */
  public static Gateway.ServiceType newServiceType(String name, String description, String schema) {
    // false means each service of this type carries its own configuration.
    return IMPLEMENTATION.delegate.newServiceType(name, description, schema, false);
  }

  /**
   * Create a new shared config service type, where the configuration is
   * for the type.
   *
   * @param name        service type name
   * @param description short description
   * @param schema      configuration schema name
   * @return the new service type
   */
  public static Gateway.ServiceType newSharedConfigType(String name, String description, String schema) {
    // true means all services of this type share one configuration belonging to the type.
    return IMPLEMENTATION.delegate.newServiceType(name, description, schema, true);
  }

  /**
   * Create a new service instance.
   *
   * @param type        the type
   * @param name        the name
   * @param description short description
   * @param config      the initial configuration
   * @param stream      the request stream
   * @return the new service
   */
  public static Gateway.Service newService(
      String type,
      String name,
      String description,
      String config,
      Gateway.RequestStream stream) {
    return IMPLEMENTATION.delegate.newService(type, name, description, config, stream);
  }

}
