/*
 * Encodes a ChangeAuthorisationRolesRequest as the session id, written through the injected
 * SessionIdSerialiser, followed by the roles to remove and the roles to add as string collections.
 * Decoding reads the three parts in that same order and copies each role list into a HashSet. This
 * order is the wire contract between write and readUnchecked.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ChangeAuthorisationRolesRequest}. Writes sessionId, rolesToRemove, rolesToAdd, in that order.
 */
@Immutable
@CommandSerialiser(spec = "change-authorisation-roles-request", valueType = ChangeAuthorisationRolesRequest.class)
public final class ChangeAuthorisationRolesRequestSerialiser extends AbstractSerialiser<ChangeAuthorisationRolesRequest> {

    /**
     * Supplied by the constructor and used in both directions, so the id is written and read in
     * one format.
     */
    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the SessionIdSerialiser
     */
    public ChangeAuthorisationRolesRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, ChangeAuthorisationRolesRequest value) throws IOException {
        theSessionIdSerialiser.write(out, value.getSessionId());
        SerialisationUtils.writeStrings(out, value.getRolesToRemove());
        SerialisationUtils.writeStrings(out, value.getRolesToAdd());
    }

    @Override
    protected ChangeAuthorisationRolesRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        // Copying into a HashSet drops duplicate role names and gives the request a Set whatever
        // collection readStrings returns.
        final Set<String> rolesToRemove = new HashSet<>(SerialisationUtils.readStrings(in));
        final Set<String> rolesToAdd = new HashSet<>(SerialisationUtils.readStrings(in));
        return new ChangeAuthorisationRolesRequest(sessionId, rolesToRemove, rolesToAdd);
    }
}
