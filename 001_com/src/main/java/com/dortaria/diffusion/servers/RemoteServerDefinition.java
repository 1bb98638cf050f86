/*
 * Extends the three remote server roles with the credentials used for the server and with a way to
 * derive a copy that has different connection options.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.PrimaryInitiator;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.ConnectionOption;
import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryAcceptor;
import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryInitiator;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

/**
 * Information needed to define a <B>remote server</B>.
 */
public interface RemoteServerDefinition extends PrimaryInitiator, SecondaryAcceptor, SecondaryInitiator {

    Credentials getCredentials();

    /**
     * Returns a definition with the given options in place of the current ones; the implementation
     * builds a new instance and leaves this one unchanged.
     */
    RemoteServerDefinition withOptions(Map<ConnectionOption, String> connectionOptions);
}
