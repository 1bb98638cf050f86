package com.dortaria.diffusion.command.commands.control.topics;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to remove the topics a selector selects.
 */
@Immutable
public final class RemoveTopicsRequest {

    private final String theSelector;

    /**
     * Constructor.
     *
     * @param selector the topic selector expression
     */
    public RemoveTopicsRequest(String selector) {
        theSelector = selector;
    }

    /**
     * @return the topic selector expression
     */
    public String getSelector() {
        return theSelector;
    }

    @Override
    public int hashCode() {
        // Hashes the selector alone, matching equals.
        return Objects.hash(theSelector);
    }

    @Override
    public boolean equals(Object obj) {
        // Null and other types return false. The final class keeps this symmetric.
        if (!(obj instanceof RemoveTopicsRequest)) {
            return false;
        }
        final RemoveTopicsRequest other = (RemoveTopicsRequest) obj;
        return Objects.equals(theSelector, other.theSelector);
    }

    @Override
    public String toString() {
        return "RemoveTopicsRequest [" + theSelector + ']';
    }
}
