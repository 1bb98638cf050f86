package com.dortaria.diffusion.topics.selectors;

import net.jcip.annotations.Immutable;

/**
 * Selector of a single path, or of a literal path and its descendants when
 * it comes from a pattern expression without regular expression
 * meta-characters.
 */
@Immutable
final class PathSelector extends AbstractNonSetTopicSelector {

    PathSelector(SelectorComponents components) {
        super(components);
    }

    /**
     * The path already starts with the whole prefix, so only its length is
     * left to compare.
     */
    @Override
    protected boolean confirmSelects(String topicPath) {
        final int prefixLength = getPathPrefix().length();
        switch (getDescendantQualifier()) {
        case MATCH:
            // Only the exact prefix: with prefix "a/b" (length 3), "a/b" is selected and "a/b/c"
            // is not.
            return topicPath.length() == prefixLength;
        case DESCENDANTS_OF_MATCH:
            // Only longer paths: with prefix "a/b", "a/b/c" (length 5) is selected and "a/b" is
            // not.
            return topicPath.length() > prefixLength;
        case MATCH_AND_DESCENDANTS:
        default:
            return true;
        }
    }
}
