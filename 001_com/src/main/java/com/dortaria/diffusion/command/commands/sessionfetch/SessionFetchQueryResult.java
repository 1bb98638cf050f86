package com.dortaria.diffusion.command.commands.sessionfetch;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Result of a session fetch query: the properties of each session, one map per session.
 */
@Immutable
public final class SessionFetchQueryResult {

    private final List<Map<String, String>> theSessions;

    /**
     * Constructor.
     *
     * @param sessions the session properties
     */
    public SessionFetchQueryResult(List<Map<String, String>> sessions) {
        // The list is stored as given.
        theSessions = sessions;
    }

    /**
     * @return the session properties
     */
    public List<Map<String, String>> getSessions() {
        return theSessions;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSessions);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SessionFetchQueryResult)) {
            return false;
        }
        final SessionFetchQueryResult other = (SessionFetchQueryResult) obj;
        // List equality depends on order: the same session maps in another order give an unequal
        // result. Each map is compared by its entries.
        return Objects.equals(theSessions, other.theSessions);
    }

    @Override
    public String toString() {
        return "SessionFetchQueryResult [" + theSessions + ']';
    }
}
