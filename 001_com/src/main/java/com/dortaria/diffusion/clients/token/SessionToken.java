package com.dortaria.diffusion.clients.token;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The opaque token the server issues to a session, presented again to
 * reconnect it.
 */
@Immutable
public final class SessionToken {

    private final IBytes bytes;

    /**
     * Constructor.
     *
     * @param bytes the token bytes
     */
    public SessionToken(IBytes bytes) {
        // Null is rejected here, so hashCode, equals and toString never see a null.
        this.bytes = Objects.requireNonNull(bytes, "bytes is null");
    }

    /**
     * @return the token bytes
     */
    public IBytes toBytes() {
        // Returns the held instance, not a copy.
        return bytes;
    }

    @Override
    public int hashCode() {
        return bytes.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two tokens are equal when their bytes are equal, whatever instance holds them.
        return obj == this ||
            obj instanceof SessionToken && bytes.equals(((SessionToken) obj).bytes);
    }

    /**
     * The token lets a connection resume the session, so its value is not shown.
     */
    @Override
    public String toString() {
        return "SessionToken [" + bytes.length() + " bytes]";
    }
}
