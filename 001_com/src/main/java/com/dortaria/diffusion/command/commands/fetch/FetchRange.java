package com.dortaria.diffusion.command.commands.fetch;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The range of topic paths a fetch request covers. Each end is an optional {@link Limit}; a null
 * end is unbounded.
 */
@Immutable
public final class FetchRange {

    /**
     * The range with no limits.
     */
    public static final FetchRange UNBOUNDED = new FetchRange(null, null);

    /**
     * A null end means no bound on that side. Nothing here checks that from orders before to.
     */
    private final Limit theFrom;
    private final Limit theTo;

    /**
     * Constructor.
     *
     * @param from the lower limit, or null
     * @param to the upper limit, or null
     */
    public FetchRange(Limit from, Limit to) {
        theFrom = from;
        theTo = to;
    }

    /**
     * @return the lower limit, or null if there is none
     */
    public Limit from() {
        return theFrom;
    }

    /**
     * @return the upper limit, or null if there is none
     */
    public Limit to() {
        return theTo;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theFrom, theTo);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FetchRange)) {
            return false;
        }
        final FetchRange other = (FetchRange) obj;
        // Objects.equals treats two null ends as equal. UNBOUNDED therefore equals any new
        // FetchRange(null, null).
        return Objects.equals(theFrom, other.theFrom) && Objects.equals(theTo, other.theTo);
    }

    @Override
    public String toString() {
        return "FetchRange [" + theFrom + ", " + theTo + ']';
    }

    /**
     * One end of a range: a topic path and whether the path itself is in the range.
     */
    @Immutable
    public static final class Limit {

        private final String thePath;
        /**
         * True makes this end inclusive, false exclusive.
         */
        private final boolean includesPath;

        /**
         * Constructor.
         *
         * @param path the topic path
         * @param includesPath whether the path itself is in the range
         */
        public Limit(String path, boolean includesPath) {
            thePath = path;
            this.includesPath = includesPath;
        }

        /**
         * @return the topic path
         */
        public String path() {
            return thePath;
        }

        /**
         * @return whether the path itself is in the range
         */
        public boolean includesPath() {
            return includesPath;
        }

        @Override
        public int hashCode() {
            return Objects.hash(thePath, includesPath);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Limit)) {
                return false;
            }
            final Limit other = (Limit) obj;
            // Both the path and the inclusiveness must match. Limit("a", true) does not equal
            // Limit("a", false).
            return includesPath == other.includesPath && Objects.equals(thePath, other.thePath);
        }

        @Override
        public String toString() {
            // Only an opening bracket is used, for either end: "[" for inclusive, "(" for
            // exclusive. A range from inclusive "a" to exclusive "b" prints as "FetchRange [[a,
            // (b]".
            return (includesPath ? "[" : "(") + thePath;
        }
    }
}
