package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.selectors.AbstractTopicSelectorParserImpl.StringPredicate;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import net.jcip.annotations.Immutable;

/**
 * Selector of the paths whose segments after the literal prefix each match a
 * predicate, one predicate per segment.
 */
@Immutable
final class SplitPathPatternSelector extends AbstractNonSetTopicSelector {

    private final StringPredicate[] predicates;

    /**
     * Constructor.
     *
     * @param predicates one predicate for each segment after the prefix
     * @param literals the literal segments, which the predicates already test
     * @param components the selector components
     */
    SplitPathPatternSelector(StringPredicate[] predicates, String[] literals, SelectorComponents components) {
        super(components);
        this.predicates = predicates;
    }

    @Override
    protected boolean confirmSelects(String topicPath) {
        final String prefix = getPathPrefix();
        // A non-empty prefix is skipped together with the separator after it. For example, prefix
        // "a" and path "a/x/y" give start 2.
        int start = prefix.isEmpty() ? 0 : prefix.length() + 1;
        final int length = topicPath.length();

        for (StringPredicate predicate : predicates) {
            if (start > length) {
                // Fewer segments than predicates.
                return false;
            }
            int end = topicPath.indexOf(TopicPathUtilities.PATH_SEPARATOR, start);
            if (end < 0) {
                end = length;
            }
            // An empty segment, as in "a//x", never matches.
            if (end == start || !predicate.test(topicPath, start, end)) {
                return false;
            }
            // After the last segment, start becomes length + 1. Example: prefix "a", two
            // predicates and "a/x/y" (length 5) give start 6, so there are no descendants.
            // "a/x/y/z" gives start 6 < 7, so it has descendants.
            start = end + 1;
        }

        // start is past the end when the predicates used up the whole path.
        final boolean hasDescendants = start < length;
        switch (getDescendantQualifier()) {
        case MATCH:
            return !hasDescendants;
        case DESCENDANTS_OF_MATCH:
            return hasDescendants;
        case MATCH_AND_DESCENDANTS:
        default:
            return true;
        }
    }
}
