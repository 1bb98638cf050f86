package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import net.jcip.annotations.Immutable;

/**
 * The base class for topic selectors that are not sets, i.e. that select topic
 * paths in a tree without having component selectors.
 */
@Immutable
abstract class AbstractNonSetTopicSelector extends AbstractTopicSelector {
    private final DescendantQualifier descendantQualifier;

    AbstractNonSetTopicSelector(SelectorComponents components) {
        this(
            components.getQualifier(),
            components.getRemainder(),
            components.getPrefix(),
            components.getType());
    }

    private AbstractNonSetTopicSelector(
        DescendantQualifier descendantQualifier,
        String remainder,
        String prefix,
        TopicSelector.Type type) {

        super(remainder, prefix, type);

        this.descendantQualifier = descendantQualifier;
    }

    public final DescendantQualifier getDescendantQualifier() {
        return descendantQualifier;
    }

    @Override
    public final boolean selects(String topicPath) {
        if (topicPath == null) {
            return false;
        }
        // The path is canonicalised first so that the prefix test and the subclass test see the
        // same form the selector's own prefix was built from.
        topicPath = TopicPathUtilities.canonicalisePath(topicPath);
        // The cheap prefix test runs first; confirmSelects may assume it has already passed.
        return sharesPrefixWithPath(topicPath) && confirmSelects(topicPath);
    }

    /**
     * Test whether the semantics of this selector select a topic path. The
     * topic path is already known to share a common prefix with this selector.
     * Subclasses should provide an efficient implementation.
     *
     * @param topicPath the topic path to test
     * @return {@code true} if and only if this selector would select the
     * topic path
     */
    protected abstract boolean confirmSelects(String topicPath);

    /**
     * A prefix only matches whole path segments, so "a/b" shares a prefix with "a/b/c" but not
     * with "a/bc".
     */
    public final boolean sharesPrefixWithPath(String topicPath) {
        return startsWithPath(topicPath, getPathPrefix());
    }
}
