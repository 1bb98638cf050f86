package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

/**
 * The serialiser/deserialiser of {@link RemoteServers.RemoteServer} values.
 *
 */
abstract class AbstractRemoteServerSerialiser extends AbstractSerialiser<RemoteServers.RemoteServer> {

}
