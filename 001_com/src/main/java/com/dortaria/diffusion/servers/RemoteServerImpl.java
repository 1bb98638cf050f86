/*
 * Holds an immutable description of a remote server in one of three roles, primary initiator,
 * secondary acceptor or secondary initiator, chosen by the type field. Package factories build
 * primaries with a retry-delay option, secondaries with a single URL, or a copy of a definition
 * without its credentials. Every path ends in the package constructor, which wraps the URL list
 * and the option map in unmodifiable views. Accessors expose the fields, getRetryDelay parses the
 * stored option, and toString formats the text differently for each role.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.PrimaryInitiator;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.ConnectionOption;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryAcceptor;
import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryInitiator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of a <B>remote server</B>.
 */
@Immutable
public class RemoteServerImpl implements PrimaryInitiator, SecondaryAcceptor, SecondaryInitiator {
    
    private final Type theType;
    private final String theName;
    private final List<String> theUrls;
    private final String thePrincipal;
    /**
     * Option values are strings even when they hold numbers; RETRY_DELAY is parsed on demand by
     * getRetryDelay.
     */
    private final Map<ConnectionOption, String> theConnectionOptions;
    private final String theMissingTopicNotificationFilter;
    private final String theConnector;

    /*package*/ static RemoteServerImpl createPrimary(String name,
        List<String> urls,
        int retryDelay,
        String connector) {
        // Primaries start with an empty principal, no filter, and the retry delay as their only
        // option.
        return new RemoteServerImpl(Type.PRIMARY_INITIATOR, name, urls, "",
            Collections.singletonMap(ConnectionOption.RETRY_DELAY, Integer.toString(retryDelay)),
            null, connector);
    }

    /*package*/ static RemoteServerImpl createSecondary(RemoteServer.Type type,
        String name,
        String url,
        String principal,
        Map<ConnectionOption, String> connectionOptions,
        String missingTopicNotificationFilter) {
        // Secondaries wrap their single URL in a one-element list and have no connector.
        return new RemoteServerImpl(type, name, Arrays.asList(url), principal,
            connectionOptions, missingTopicNotificationFilter, null);
    }

    /*package*/ static RemoteServerImpl create(RemoteServerDefinition from) {
        // Only RemoteServerDefinitionImpl is accepted; the copy keeps every server field but drops
        // the credentials.
        final RemoteServerDefinitionImpl iFrom = (RemoteServerDefinitionImpl) from;
        return new RemoteServerImpl(iFrom.getType(),
            iFrom.getName(),
            iFrom.getUrls(),
            iFrom.getPrincipal(),
            iFrom.getConnectionOptions(),
            iFrom.getMissingTopicNotificationFilter(),
            iFrom.getConnector());
    }

    RemoteServerImpl(Type type,
        String name,
        List<String> urls,
        String principal,
        Map<ConnectionOption, String> connectionOptions,
        String missingTopicNotificationFilter,
        String connector) {
        theType = type;
        theName = name;
        // Null collections stay null. Otherwise the views are not copies, so callers must not
        // change the list or map they passed in after construction.
        theUrls = urls == null ? null : Collections.unmodifiableList(urls);
        thePrincipal = principal;
        theConnectionOptions = connectionOptions == null ? null : Collections.unmodifiableMap(connectionOptions);
        theMissingTopicNotificationFilter = missingTopicNotificationFilter;
        theConnector = connector;
    }

    @Override
    public final Type getType() {
        return theType;
    }
 
    @Override
    public final String getName() {
        return theName;
    }

    @Override
    public final String getUrl() {
        // Takes the first URL, so at least one URL must be present.
        return theUrls.get(0);
    }

    @Override
    public final String getPrimaryHostName() {
        // Returns the same first URL as getUrl.
        return theUrls.get(0);
    }

    @Override
    public final List<String> getUrls() {
        return theUrls;
    }   

    @Override
    public final String getPrincipal() {
        return thePrincipal;
    }

    @Override
    public final Map<ConnectionOption,String> getConnectionOptions() {
        return theConnectionOptions;
    }

    @Override
    public final int getRetryDelay() {
        final String retryDelay = theConnectionOptions.get(ConnectionOption.RETRY_DELAY);

        // Defaults to 1000 when no RETRY_DELAY option is set; a stored value that is not an
        // integer makes Integer.parseInt throw NumberFormatException.
        return retryDelay == null ? 1_000 : Integer.parseInt(retryDelay);
    }

    @Override
    public final String getMissingTopicNotificationFilter() {
        return theMissingTopicNotificationFilter;
    }

    @Override
    public final String getConnector() {
        return theConnector;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(theType, theName, theUrls, thePrincipal, theConnectionOptions,
            theMissingTopicNotificationFilter, theConnector);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof, so an instance of a subclass can pass this check.
        if (!(obj instanceof RemoteServerImpl)) {
            return false;
        }
        final RemoteServerImpl other = (RemoteServerImpl) obj;
        return theType == other.theType &&
            theName.equals(other.theName) &&
            Objects.equals(theUrls, other.theUrls) &&
            Objects.equals(thePrincipal, other.thePrincipal) &&
            Objects.equals(theConnectionOptions, other.theConnectionOptions) &&
            Objects.equals(theMissingTopicNotificationFilter, other.theMissingTopicNotificationFilter) &&
            Objects.equals(theConnector, other.theConnector);
    }

    @Override
    public final String toString() {
        // Primary servers show the whole URL list, the connector and the parsed retry delay
        // instead of the principal, options and filter.
        if (theType == Type.PRIMARY_INITIATOR) {
            return theType + " [Name=" + theName +
                ", URLs=" + theUrls +
                ", Connector=" + theConnector +
                ", Retry Delay=" + getRetryDelay() + "]";
        }
        // Acceptors label the first URL as a host name; an empty URL list prints null here rather
        // than failing.
        if (theType == Type.SECONDARY_ACCEPTOR) {
            return theType + " [Name=" + theName +
                ", Host Name=" + (theUrls.isEmpty() ? null : theUrls.get(0)) +
                ", Principal=" + thePrincipal +
                ", Connection Options=" + theConnectionOptions +
                ", Missing Topic Notification Filter=" + theMissingTopicNotificationFilter +
                "]";
        }
        // Secondary initiators, and any other type, share this layout, with the first URL labelled
        // URL.
        return theType + " [Name=" + theName +
            ", URL=" + (theUrls.isEmpty() ? null : theUrls.get(0)) +
            ", Principal=" + thePrincipal +
            ", Connection Options=" + theConnectionOptions +
            ", Missing Topic Notification Filter=" + theMissingTopicNotificationFilter +
            "]";
    }

}
