package com.dortaria.diffusion.client.session;

/**
 * The identifier of a session, unique within a server cluster.
 * <p>
 * Implementations are value types: equal identifiers identify the same
 * session, and {@link Object#toString()} gives a form that can be parsed
 * back into an identifier.
 */
public interface SessionId {
}
