/*
 * Holds one gateway status entry: a level, a timestamp, a title and an optional description. The
 * constructor rejects a null level, timestamp or title, so equals can call methods on them
 * directly. Only the description may be null, which is why it is compared with Objects.equals.
 * Equality and hashing both use all four fields.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.gateway.Gateway;

import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Gateway.StatusItem}.
 */
@Immutable
public final class GatewayStatusItem implements Gateway.StatusItem {

    private final Level theLevel;
    private final Instant theTimestamp;
    private final String theTitle;
    private final String theDescription;

    /**
     * Constructor.
     *
     * @param level the level
     * @param timestamp the timestamp
     * @param title the title
     * @param description the description, may be null
     */
    public GatewayStatusItem(Level level, Instant timestamp, String title, String description) {
        // requireNonNull throws NullPointerException with the given message, so construction fails
        // before the item exists.
        theLevel = Objects.requireNonNull(level, "level is null");
        theTimestamp = Objects.requireNonNull(timestamp, "timestamp is null");
        theTitle = Objects.requireNonNull(title, "title is null");
        theDescription = description;
    }

    @Override
    public Level getLevel() {
        return theLevel;
    }

    @Override
    public Instant getTimestamp() {
        return theTimestamp;
    }

    @Override
    public String getTitle() {
        return theTitle;
    }

    @Override
    public String getDescription() {
        return theDescription;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theLevel, theTimestamp, theTitle, theDescription);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GatewayStatusItem)) {
            return false;
        }
        final GatewayStatusItem other = (GatewayStatusItem) obj;
        // Levels are compared by identity, which holds because Level is an enum with values() and
        // ordinal(). Only another GatewayStatusItem can be equal, never a different StatusItem
        // implementation.
        return theLevel == other.theLevel &&
            theTimestamp.equals(other.theTimestamp) &&
            theTitle.equals(other.theTitle) &&
            Objects.equals(theDescription, other.theDescription);
    }

    @Override
    public String toString() {
        return "StatusItem [" + theLevel + ", " + theTimestamp + ", " + theTitle + ", " + theDescription + ']';
    }
}
