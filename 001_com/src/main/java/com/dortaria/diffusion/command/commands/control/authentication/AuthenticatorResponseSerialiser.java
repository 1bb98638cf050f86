/*
 * Converts an AuthenticatorResponse to and from bytes. write emits one decision byte, taken from
 * the enum ordinal, and only for ALLOW follows it with the property map. readUnchecked reads that
 * byte back and maps it to the shared DENY or ABSTAIN constants, or to a new ALLOW response built
 * from the decoded map. The byte values therefore follow the order in which Decision declares its
 * constants.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AuthenticatorResponse}: the decision byte (0 deny, 1 abstain, 2 allow),
 * then for allow the properties.
 */
@Immutable
@CommandSerialiser(spec = "authenticator-response", valueType = AuthenticatorResponse.class)
public final class AuthenticatorResponseSerialiser extends AbstractSerialiser<AuthenticatorResponse> {

    @Override
    public void write(OutputStream out, AuthenticatorResponse value) throws IOException {
        // Declaration order DENY, ABSTAIN, ALLOW gives bytes 0, 1 and 2, which the switch in
        // readUnchecked relies on, so reordering the enum would change what these bytes decode to.
        EncodedDataCodec.writeByte(out, (byte) value.getDecision().ordinal());
        if (value.getDecision() == AuthenticatorResponse.Decision.ALLOW) {
            SerialisationUtils.writeStringMap(out, value.getProperties());
        }
    }

    @Override
    protected AuthenticatorResponse readUnchecked(InputStream in) throws IOException {
        final byte decision = EncodedDataCodec.readByte(in);
        switch (decision) {
        case 0:
            return AuthenticatorResponse.DENY;
        case 1:
            return AuthenticatorResponse.ABSTAIN;
        case 2:
            return AuthenticatorResponse.allow(SerialisationUtils.readStringMap(in));
        default:
            throw new IOException("Invalid authenticator decision " + decision);
        }
    }
}
