package com.dortaria.diffusion.client;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.Set;

/**
 * Static global variables.
 */
public enum Diffusion {

    /**
     * The single instance.
     */
    GLOBALS;

    /**
     * Set once by the constructor and never reassigned, so every static accessor below reads the
     * same implementation instance for the life of the class loader.
     */
    private Implementation delegate;

    /**
     * Constructor.
     * <p>
     * Loads the implementation class reflectively.
     */
    Diffusion() {
        // Named by string rather than referenced, so this API type has no compile-time dependency
        // on the implementation; the class must be on the same class loader that loaded this enum.
        String implementation = "com.dortaria.diffusion.client.impl.SessionGlobals";

        try {
            // The cast cannot be checked at load time; a class that does not implement
            // Implementation fails only when delegate is first used, as a ClassCastException.
            @SuppressWarnings("unchecked")
            final Class<? extends Implementation> clazz = (Class<? extends Implementation>) getClass().getClassLoader()
                .loadClass(implementation);
            // Needs an accessible no-argument constructor; any exception the constructor itself
            // throws propagates unchecked through newInstance.
            delegate = clazz.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Thrown from enum initialisation, so the first access to GLOBALS fails with
            // ExceptionInInitializerError and later accesses with NoClassDefFoundError.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Access the client session factory.
     *
     * @see SessionFactory
     * @return The factory builder
     */
    public static SessionFactory sessions() {
        // Each accessor here only forwards to the delegate; any caching or fresh-instance
        // behaviour is up to the implementation.
        return GLOBALS.delegate.getSessionFactory();
    }

    /**
     * Access the credentials factory.
     *
     * @see Credentials
     * @return the credentials factory builder
     */
    public static Credentials.Factory credentials() {
        return GLOBALS.delegate.getCredentialsFactory();
    }

    /**
     * Access the topic selector factory.
     *
     * @see TopicSelectors
     * @return the topic selectors factory
     */
    public static TopicSelectors topicSelectors() {
        return GLOBALS.delegate.getTopicSelectors();
    }

    /**
     * Access the proxy authentication factory.
     *
     * @see ProxyAuthenticationFactory
     * @return the proxy authentication factory
     */
    public static ProxyAuthenticationFactory proxyAuthentication() {
        return GLOBALS.delegate.getProxyAuthenticationFactory();
    }

    /**
     * The data types.
     *
     * @return The data types
     */
    public static DataTypes dataTypes() {
        return GLOBALS.delegate.getDataTypes();
    }

    /**
     * Escape a string.
     *
     * @param string the string to escape
     * @return the escaped string
     */
    public static String escape(String string) {
        // Whatever the escaping rules are, they live in the implementation; this method adds no
        // handling of its own for null or empty input.
        return GLOBALS.delegate.escape(string);
    }

    /**
     * Return a new topic specification with the specified topic type.
     *
     * @param topicType the topic type
     * @return the topic specification
     */
    public static TopicSpecification newTopicSpecification(TopicType topicType) {
        return GLOBALS.delegate.newTopicSpecification(topicType);
    }

    /**
     * The update constraints.
     *
     * @return the constraints factory
     */
    public static UpdateConstraint.Factory updateConstraints() {
        return GLOBALS.delegate.updateConstraints();
    }

    /**
     * Return a set of roles from a string.
     *
     * @param string a list of roles as a string
     * @return The set of roles
     */
    public static Set<String> stringToRoles(String string) {
        // Paired with rolesToString; round-tripping relies on both delegate methods agreeing on
        // one format.
        return GLOBALS.delegate.stringToRoles(string);
    }

    /**
     * Return the roles as a string.
     *
     * @param roles The roles
     * @return the roles string
     */
    public static String rolesToString(Set<String> roles) {
        return GLOBALS.delegate.rolesToString(roles);
    }

    /**
     * Return a new branch table builder.
     *
     * @return the branch table builder
     */
    public static SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder() {
        return GLOBALS.delegate.newBranchMappingTableBuilder();
    }

    /**
     * Return a new session metric collector builder.
     *
     * @return the session metric collector builder
     */
    public static Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder() {
        return GLOBALS.delegate.newSessionMetricCollectorBuilder();
    }

    /**
     * Create a session ID from a string.
     *
     * @param sessionIdAsString the string representation of a session ID
     * @return a SessionId object that represents the string
     */
    public static SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException {
        // Declared to throw IllegalArgumentException when the text is not a valid session ID; this
        // method adds no checking itself.
        return GLOBALS.delegate.sessionIdFromString(sessionIdAsString);
    }

    /**
     * Return a new topic metric collector builder.
     *
     * @return the topic metric collector builder
     */
    public static Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder() {
        return GLOBALS.delegate.newTopicMetricCollectorBuilder();
    }

    /**
     * Return a new builder for remote servers.
     *
     * @return the remote server builder
     * @see #newRemoteServerBuilder(Class)
     */
    @Deprecated
    public static RemoteServers.RemoteServer.Builder newRemoteServerBuilder() {
        // Kept alongside the generic overload; new callers should pass a builder interface
        // instead.
        return GLOBALS.delegate.newRemoteServerBuilder();
    }

    /**
     * Return a new builder for remote servers.
     *
     * @param builderInterface the interface class for the builder
     * @return The remote server builder
     * @throws IllegalArgumentException if builderInterface is not valid
     */
    @SuppressWarnings("unchecked")
    public static <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(

        Class<B> builderInterface) throws IllegalArgumentException {
        // The implementation decides which builder interfaces are valid and throws
        // IllegalArgumentException for others.
        return GLOBALS.delegate.newRemoteServerBuilder(builderInterface);
    }

    /**
     * Return a new builder for session event parameters.
     *
     * @return The session event parameters builder
     * @see ClientControl
     */
    public static ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder() {
        return GLOBALS.delegate.newSessionEventParametersBuilder();
    }

    /**
     * Interface to implementation factory.
     */
    public interface Implementation {

        /**
         * Every method of this interface backs one static accessor on Diffusion; adding a method
         * here requires the loaded implementation class to provide it.
         */
        SessionFactory getSessionFactory();

        Credentials.Factory getCredentialsFactory();

        TopicSelectors getTopicSelectors();

        ProxyAuthenticationFactory getProxyAuthenticationFactory();

        DataTypes getDataTypes();

        TopicSpecification newTopicSpecification(TopicType topicType);

        UpdateConstraint.Factory updateConstraints();

        Set<String> stringToRoles(String string);

        String rolesToString(Set<String> roles);

        String escape(String string);

        SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder();

        Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder();

        Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder();

        /**
         * Backs the deprecated no-argument builder accessor.
         */
        RemoteServers.RemoteServer.Builder newRemoteServerBuilder();

        <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(
            Class<B> builderInterface) throws IllegalArgumentException;

        ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder();

        /**
         * Must reject malformed input with IllegalArgumentException, matching the contract of
         * Diffusion.sessionIdFromString.
         */
        SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException;
    }
}
