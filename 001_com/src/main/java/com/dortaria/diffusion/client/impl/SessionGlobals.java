/*
 * Acts as the client's entry point for Diffusion: since it must be built through a public
 * no-argument constructor, it obtains the client globals from SessionGlobalsImpl there and
 * forwards each call to them unchanged. Every method holds no state of its own beyond that
 * delegate, so what each returns, and any exception it throws, comes from the delegate.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.client.Diffusion;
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

import net.jcip.annotations.ThreadSafe;

/**
 * The implementation that {@link Diffusion} loads by name. It needs a public
 * no-argument constructor, so it creates the client {@link SessionGlobalsImpl}
 * and delegates every call to it.
 */
@ThreadSafe
public final class SessionGlobals implements Diffusion.Implementation {

    /**
     * Final and set once in the constructor, so every call on an instance reaches the same
     * globals.
     */
    private final Diffusion.Implementation delegate;

    /**
     * Constructor, called reflectively by {@link Diffusion}.
     */
    public SessionGlobals() {
        // Each instance creates its own client globals rather than sharing one across instances.
        delegate = SessionGlobalsImpl.createClientSessionGlobals();
    }

    @Override
    public SessionFactory getSessionFactory() {
        // The factories and helpers returned here and below are those of the delegate created in
        // the constructor.
        return delegate.getSessionFactory();
    }

    @Override
    public Credentials.Factory getCredentialsFactory() {
        return delegate.getCredentialsFactory();
    }

    @Override
    public TopicSelectors getTopicSelectors() {
        return delegate.getTopicSelectors();
    }

    @Override
    public ProxyAuthenticationFactory getProxyAuthenticationFactory() {
        return delegate.getProxyAuthenticationFactory();
    }

    @Override
    public DataTypes getDataTypes() {
        return delegate.getDataTypes();
    }

    /**
     * The topic type goes to the delegate as given; no check is made here.
     */
    @Override
    public TopicSpecification newTopicSpecification(TopicType topicType) {
        return delegate.newTopicSpecification(topicType);
    }

    @Override
    public UpdateConstraint.Factory updateConstraints() {
        return delegate.updateConstraints();
    }

    /**
     * This method and rolesToString forward to separate delegate methods; neither converts
     * anything itself.
     */
    @Override
    public Set<String> stringToRoles(String string) {
        return delegate.stringToRoles(string);
    }

    @Override
    public String rolesToString(Set<String> roles) {
        return delegate.rolesToString(roles);
    }

    /**
     * Escaping is left wholly to the delegate.
     */
    @Override
    public String escape(String string) {
        return delegate.escape(string);
    }

    @Override
    public SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder() {
        return delegate.newBranchMappingTableBuilder();
    }

    @Override
    public Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder() {
        return delegate.newSessionMetricCollectorBuilder();
    }

    @Override
    public Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder() {
        return delegate.newTopicMetricCollectorBuilder();
    }

    @Override
    public RemoteServers.RemoteServer.Builder newRemoteServerBuilder() {
        return delegate.newRemoteServerBuilder();
    }

    /**
     * The builder interface is forwarded as given; the declared IllegalArgumentException can only
     * come from the delegate, as this method adds no check.
     */
    @Override
    public <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(
        Class<B> builderInterface) throws IllegalArgumentException {
        return delegate.newRemoteServerBuilder(builderInterface);
    }

    @Override
    public ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder() {
        return delegate.newSessionEventParametersBuilder();
    }

    @Override
    public SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException {
        // Parsing and any IllegalArgumentException for a bad string come from the delegate, and
        // reach the caller unchanged.
        return delegate.sessionIdFromString(sessionIdAsString);
    }
}
