package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.List;

/**
 * Parses topic selector expressions into {@link TopicSelector}s.
 */
public interface TopicSelectorParser {

    /**
     * Parse an expression.
     *
     * @param expression the selector expression
     * @return the selector
     * @throws IllegalArgumentException if the expression is not valid
     */
    TopicSelector parse(String expression) throws IllegalArgumentException;

    /**
     * Combine selectors into one that selects what any of them selects.
     * Nested sets are flattened and duplicates removed; a single selector is
     * returned as it is.
     *
     * @param selectors the selectors
     * @return the combined selector
     */
    TopicSelector selectorSet(List<? extends TopicSelector> selectors);
}
