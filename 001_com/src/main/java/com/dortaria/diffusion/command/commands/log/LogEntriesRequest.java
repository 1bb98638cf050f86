package com.dortaria.diffusion.command.commands.log;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request for recent server log entries.
 */
@Immutable
public final class LogEntriesRequest {

    /**
     * There is no range check, so zero and negative values are kept as given.
     */
    private final int theMaximumEntries;

    /**
     * Constructor.
     *
     * @param maximumEntries the maximum number of entries to return
     */
    public LogEntriesRequest(int maximumEntries) {
        theMaximumEntries = maximumEntries;
    }

    /**
     * @return the maximum number of entries to return
     */
    public int getMaximumEntries() {
        return theMaximumEntries;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theMaximumEntries);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LogEntriesRequest)) {
            return false;
        }
        final LogEntriesRequest other = (LogEntriesRequest) obj;
        return theMaximumEntries == other.theMaximumEntries;
    }

    @Override
    public String toString() {
        return "LogEntriesRequest [" + theMaximumEntries + ']';
    }
}
