/*
 * Pairs the fields of a remote server, held by the RemoteServerImpl base, with credentials to give
 * the definition form of a server. The static factories build primary or secondary definitions, or
 * attach credentials to an existing server. withOptions derives modified copies, and equality and
 * hashing add the credentials to the base fields.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.ConnectionOption;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of definition of a <B>remote server</B>.
 */
@Immutable
public final class RemoteServerDefinitionImpl extends RemoteServerImpl implements RemoteServerDefinition {

    /**
     * Credentials kept alongside the inherited server fields; primary definitions get
     * CredentialsImpl.NO_CREDENTIALS.
     */
    private final Credentials theCredentials;

    public static RemoteServerDefinitionImpl createPrimaryDefinition(String name,
        List<String> urls,
        int retryDelay,
        String connector) {
        // A primary definition has an empty principal, no filter and one option: the retry delay
        // as a decimal string. A retryDelay of 2000 is stored as "2000" and read back as 2000 by
        // getRetryDelay.
        return new RemoteServerDefinitionImpl(Type.PRIMARY_INITIATOR, name, urls, "",
            Collections.singletonMap(ConnectionOption.RETRY_DELAY, Integer.toString(retryDelay)),
            null, connector, CredentialsImpl.NO_CREDENTIALS);
    }

    public static RemoteServerDefinitionImpl createSecondaryDefinition(RemoteServer.Type type,
        String name,
        String url,
        String principal,
        Map<ConnectionOption, String> connectionOptions,
        String missingTopicNotificationFilter,
        Credentials credentials) {
        // Secondary definitions carry exactly one URL and no connector.
        return new RemoteServerDefinitionImpl(type, name, Collections.singletonList(
            url), principal, connectionOptions, missingTopicNotificationFilter, null, credentials);
    }

    public static RemoteServerDefinitionImpl createDefinition(RemoteServerImpl remoteServer,
        Credentials credentials) {
        // Copies every field of the given server and adds the credentials.
        return new RemoteServerDefinitionImpl(remoteServer.getType(),
            remoteServer.getName(),
            remoteServer.getUrls(),
            remoteServer.getPrincipal(),
            remoteServer.getConnectionOptions(),
            remoteServer.getMissingTopicNotificationFilter(),
            remoteServer.getConnector(),
            credentials);
    }

    private RemoteServerDefinitionImpl(Type type,
        String name,
        List<String> urls,
        String principal,
        Map<ConnectionOption, String> connectionOptions,
        String missingTopicNotificationFilter,
        String connector,
        Credentials credentials) {
        super(type, name, urls, principal, connectionOptions, missingTopicNotificationFilter, connector);
        theCredentials = credentials;
    }

    @Override
    public Credentials getCredentials() {
        return theCredentials;
    }

    @Override
    public RemoteServerDefinition withOptions(Map<ConnectionOption,String> connectionOptions) {
        // Builds a new definition that keeps all other fields, credentials included, and swaps in
        // only the given options.
        return new RemoteServerDefinitionImpl(getType(),
            getName(),
            getUrls(),
            getPrincipal(),
            connectionOptions,
            getMissingTopicNotificationFilter(),
            getConnector(),
            getCredentials());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), theCredentials);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires exactly the same class, so a definition is never equal to a plain
        // RemoteServerImpl when compared from this side.
        if (getClass() != obj.getClass()) {
            return false;
        }
        RemoteServerDefinitionImpl other = (RemoteServerDefinitionImpl) obj;
        return super.equals(other) && Objects.equals(theCredentials, other.theCredentials);
    }

}
