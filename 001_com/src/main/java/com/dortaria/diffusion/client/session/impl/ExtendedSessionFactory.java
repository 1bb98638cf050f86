package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;

/**
 * A {@link SessionFactory} with additional internal settings.
 */
public interface ExtendedSessionFactory extends SessionFactory {
	
	/**
	 * Set the requested protocol to use when opening the session.
	 * 
	 * @param protocol requested protocol version.
	 * 
	 * @return chained call of the factory
	 */
	ExtendedSessionFactory requestedProtocol(ProtocolVersion protocol);

	/**
	 * Set the requested connection type to use when opening sessions.
	 * 
	 * @param connectionType the connection type to request
	 * 
	 * @return chained call of the factory
	 */
	ExtendedSessionFactory requestedConnectionType(InternalConnectionType connectionType);
	
	/**
	 * Set the requested server UUID to use when opening a new session.
	 * 
	 * @param uuid the UUID
	 * @return the chained call for the factory
	 */
	ExtendedSessionFactory serverUUID(String uuid);

	/**
	 * Opens a session over a reverse connection on the given network channel.
	 * 
	 * @param reverseConnectionHandle reverse connection handle
	 * @param networkChannel the network channel to use
	 * 
	 * @return the new reverse connection session
	 */
	Session openReverse(String reverseConnectionHandle, NetworkChannel networkChannel)
	    throws IllegalStateException, SessionEstablishmentException,
	    AuthenticationException;
}
