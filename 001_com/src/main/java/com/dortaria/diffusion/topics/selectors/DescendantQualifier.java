package com.dortaria.diffusion.topics.selectors;

/**
 * Whether a pattern selector selects the paths that match it, their
 * descendants, or both, as given by the trailing slashes of its expression.
 */
public enum DescendantQualifier {

    /**
     * No trailing slash: only matching paths.
     */
    MATCH(""),

    /**
     * One trailing slash: only the descendants of matching paths.
     */
    DESCENDANTS_OF_MATCH("/"),

    /**
     * Two trailing slashes: matching paths and their descendants.
     */
    MATCH_AND_DESCENDANTS("//");

    /**
     * The text a selector expression ends with to choose this qualifier. For example, an
     * expression ending "//" selects matches and their descendants.
     */
    private final String suffix;

    DescendantQualifier(String suffix) {
        this.suffix = suffix;
    }

    /**
     * @return the expression suffix that gives this qualifier
     */
    public String getSuffix() {
        return suffix;
    }
}
