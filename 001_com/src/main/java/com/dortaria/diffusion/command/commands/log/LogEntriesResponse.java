/*
 * Carries a list of log entry strings. The constructor stores the reference it is given and
 * getEntries returns that same reference. Equality and hashing go through the list's own equals
 * and hashCode, so equal entries in the same order make equal responses; a null list is handled by
 * Objects.
 */
package com.dortaria.diffusion.command.commands.log;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Recent server log entries, oldest first.
 */
@Immutable
public final class LogEntriesResponse {

    private final List<String> theEntries;

    /**
     * Constructor.
     *
     * @param entries the log entries
     */
    public LogEntriesResponse(List<String> entries) {
        theEntries = entries;
    }

    /**
     * @return the log entries
     */
    public List<String> getEntries() {
        return theEntries;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theEntries);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LogEntriesResponse)) {
            return false;
        }
        final LogEntriesResponse other = (LogEntriesResponse) obj;
        return Objects.equals(theEntries, other.theEntries);
    }

    @Override
    public String toString() {
        return "LogEntriesResponse [" + theEntries + ']';
    }
}
