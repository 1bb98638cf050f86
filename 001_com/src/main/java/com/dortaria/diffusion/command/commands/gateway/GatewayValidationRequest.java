package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.utils.string.StringUtils;

import java.util.Arrays;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to validate a Gateway session.
 */
@Immutable
public final class GatewayValidationRequest {
    /**
     * The client key to validate.
     */
    private final GatewayClientKey theClientKey;
    /**
     * The configuration mode for the session.
     */
    private final Gateway.ConfigurationMode theConfigurationMode;
    /**
     * Implementation defined hash.
     */
    private final byte[] theHash;

    /**
     * Constructor.
     *
     * @param clientKey the client key to validate.
     * @param configurationMode the configuration mode for the session.
     * @param hash the implementation defined hash.
     */
    public GatewayValidationRequest(
            final GatewayClientKey clientKey,
            final Gateway.ConfigurationMode configurationMode,
            final byte[] hash) {
        // No null checks or copies are made; equals dereferences the client key, and toString and
        // hashing read the hash, so callers must supply non-null values.
        theClientKey = clientKey;
        theConfigurationMode = configurationMode;
        // The array is kept by reference, so later changes by the caller to it are seen through
        // this request.
        theHash = hash;
    }

    /**
     * @return the client key.
     */
    public GatewayClientKey getClientKey() {
        return theClientKey;
    }

    /**
     * @return the configuration mode.
     */
    public Gateway.ConfigurationMode getConfigurationMode() {
        return theConfigurationMode;
    }

    /**
     * @return the hash.
     */
    public byte[] getHash() {
        // Returns the stored array itself, not a copy, so callers must not modify it.
        return theHash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The array's content hash is passed to Objects.hash so that equal contents give equal
        // hash codes, matching the Arrays.equals test in equals.
        return Objects.hash(
                theClientKey,
                theConfigurationMode,
                Arrays.hashCode(theHash));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayValidationRequest)) {
            return false;
        }
        final GatewayValidationRequest other = (GatewayValidationRequest) obj;
        // Configuration mode is compared by identity, which is enough because it is an enum; the
        // hash is compared by content.
        return theClientKey.equals(other.theClientKey)
                && (theConfigurationMode == other.theConfigurationMode)
                && Arrays.equals(theHash, other.theHash);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();

        result.append("GatewayValidationRequest [")
            .append("ClientKey=")
            .append(theClientKey)
            .append(", ConfigurationMode=")
            .append(theConfigurationMode)
            .append(", Hash=");
        // The hash is written as hex over its full length; a null hash would fail here on the
        // length lookup.
        StringUtils.appendHex(result, theHash, 0, theHash.length);
        result.append(']');

        return result.toString();
    }
}
