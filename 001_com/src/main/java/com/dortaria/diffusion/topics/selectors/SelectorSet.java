/*
 * Combines several topic selectors into one that selects a path when any component selects it. At
 * construction the components' path prefixes are reduced to the longest shared prefix ending
 * before a path separator, and that prefix goes to the base class with the remainder and type. The
 * component collection is kept as passed in and returned as is by getComponentSelectors.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.java7.Streams;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.Collection;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Selector which aggregates a set of component selectors.
 *
 */
@Immutable
class SelectorSet<T extends TopicSelector> extends AbstractTopicSelector {

    private final Collection<T> selectors;

    /**
     * Constructor.
     *
     * @param selectors the component selectors
     * @param remainder the remainder
     * @param type the selector type
     */
    SelectorSet(Collection<T> selectors, String remainder, Type type) {
        // Gathers each component's path prefix in the collection's iteration order; an empty
        // collection gives an empty array and so an empty common prefix.
        this(selectors, Streams.stream(selectors)
                .map(TopicSelector::getPathPrefix)
                .collect(Collectors.toList())
                .toArray(new String[0]),
                remainder,
                type);
    }

    /**
     * Constructor.
     */
    protected SelectorSet(Collection<T> selectors, String[] prefixes, String remainder, Type type) {
        super(remainder, extractCommonPathPrefix(prefixes), type);
        this.selectors = selectors;
    }

    /**
     * @return the collection of component selectors.
     */
    public final Collection<T> getComponentSelectors() {
        return selectors;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean selects(String topicPath) {
        // Stops at the first component that selects the path; with no components the result is
        // false.
        for (final TopicSelector s : selectors) {
            if (s.selects(topicPath)) {
                return true;
            }
        }
        return false;
    }

    private static String extractCommonPathPrefix(String[] prefixes) {
        if (prefixes.length == 0) {
            return "";
        }

        final String first = prefixes[0];
        final int indexOfFirstDifference = indexOfFirstDifference(prefixes);
        // The prefixes agree over the whole first prefix, so it is returned intact; for example
        // "a/b" and "a/b/c" give "a/b".
        if (indexOfFirstDifference == first.length()) {
            return first;
        }

        // Otherwise the result is cut at the last separator before the first difference: "a/b/c"
        // and "a/b/d" differ at index 4, '/' is found at index 3, and "a/b" is returned. Index 0
        // is never tested, so with no separator the prefix is empty.
        for (int i = indexOfFirstDifference - 1; i > 0; i--) {
            if (first.charAt(i) == TopicPathUtilities.PATH_SEPARATOR) {
                return first.substring(0, i);
            }
        }
        return "";
    }

    private static int indexOfFirstDifference(String[] prefixes) {
        final String first = prefixes[0];
        int firstDifference = first.length();
        // The limit narrows to the shortest prefix seen so far, which keeps charAt in range;
        // comparing the first prefix with itself leaves the limit unchanged.
        for (final String next : prefixes) {
            firstDifference = indexOfFirstDifference(first, next, Math.min(firstDifference, next.length()));
        }
        return firstDifference;
    }

    private static int indexOfFirstDifference(String first, String second, final int limit) {
        for (int index = 0; index < limit; index++) {
            if (first.charAt(index) != second.charAt(index)) {
                return index;
            }
        }
        return limit;
    }

}
