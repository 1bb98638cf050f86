/*
 * Writes a ChangeAuthorisationRolesFilterRequest as its filter string followed by two string
 * collections, the roles to remove and then the roles to add, and reads them back in the same
 * order. Both role collections share one encoding, so swapping their order on either side would
 * silently exchange removals and additions.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ChangeAuthorisationRolesFilterRequest}. Writes filter, rolesToRemove, rolesToAdd, in that order.
 */
@Immutable
@CommandSerialiser(spec = "change-authorisation-roles-filter-request", valueType = ChangeAuthorisationRolesFilterRequest.class)
public final class ChangeAuthorisationRolesFilterRequestSerialiser extends AbstractSerialiser<ChangeAuthorisationRolesFilterRequest> {


    /**
     * Constructor.
     */
    public ChangeAuthorisationRolesFilterRequestSerialiser() {
    }

    @Override
    public void write(OutputStream out, ChangeAuthorisationRolesFilterRequest value) throws IOException {
        // The filter goes first, and readUnchecked reads it before either role set.
        EncodedDataCodec.writeString(out, value.getFilter());
        SerialisationUtils.writeStrings(out, value.getRolesToRemove());
        SerialisationUtils.writeStrings(out, value.getRolesToAdd());
    }

    @Override
    protected ChangeAuthorisationRolesFilterRequest readUnchecked(InputStream in) throws IOException {
        final String filter = EncodedDataCodec.readString(in);
        // Copying into a HashSet makes duplicate role names on the wire collapse to one entry and
        // gives the request a Set whatever collection readStrings returns.
        final Set<String> rolesToRemove = new HashSet<>(SerialisationUtils.readStrings(in));
        final Set<String> rolesToAdd = new HashSet<>(SerialisationUtils.readStrings(in));
        return new ChangeAuthorisationRolesFilterRequest(filter, rolesToRemove, rolesToAdd);
    }
}
