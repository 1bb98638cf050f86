/*
 * Creates the references a client session uses to send commands to the server. obtainService asks
 * the service definition for request and response serialisers that match the client type and the
 * session's protocol byte. It then bundles them with the session and sender into a new reference,
 * or returns the shared UNSUPPORTED_SERVICE when no request serialiser exists.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.v4.services.ServiceReferenceImpl;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client service locator implementation.
 *
 */
@ThreadSafe
final class V4ServiceLocator implements ServiceLocator {
    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(V4ServiceLocator.class);

    private final InternalSession session;
    private final SerialisationContext commandSerialisers;
    private final Sender sender;

    V4ServiceLocator(
            final InternalSession session,
            final SerialisationContext commandSerialisers,
            final Sender sender) {
        this.sender = sender;
        this.session = session;
        this.commandSerialisers = commandSerialisers;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C, R> ServiceReference<C, R> obtainService(final ServiceDefinition<C, R> definition) {
        final ClientType clientType = ConnectionTypeProvider.clientType();
        // The protocol version is read on every call rather than at construction, so each
        // reference matches the version current when it is obtained.
        final byte protocolByte = session.getProtocolVersion().asByte();
        final Serialiser<C> requestSerialiser = definition
            .requestSerialiserFor(commandSerialisers, clientType, protocolByte);
        // A null request serialiser means the definition offers nothing for this client type and
        // protocol, so the response serialiser is never looked up. This unchecked cast is why the
        // method suppresses warnings.
        if (requestSerialiser == null) {
            LOG.warn("Session {} attempted to obtain unsupported service {}", session, definition);
            return (ServiceReference<C, R>) UNSUPPORTED_SERVICE;
        }
        final Serialiser<R> responseSerialiser = definition
            .responseSerialiserFor(commandSerialisers, clientType, protocolByte);

        // The reference keeps the supplied sender. In V4InternalSession that sender is the
        // session's own send method, which drops messages while there is no connection.
        final ServiceReferenceImpl<C, R, Sender> reference =
            new ServiceReferenceImpl<>(
                definition,
                requestSerialiser,
                responseSerialiser,
                session,
                sender);

        LOG.trace("'{}' : Created {}", this, reference);
        return reference;
    }

    @Override
    public String toString() {
        return "ServiceLocator<" + session + ">";
    }

}
