/*
 * Parses topic selector expressions through a shared parser and combines several expressions into
 * one selector set.
 */
package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link TopicSelectors} over the shared
 * {@link TopicSelectorParser}.
 */
@ThreadSafe
public final class TopicSelectorsImpl implements TopicSelectors {

    private final TopicSelectorParser parser;

    /**
     * Constructor.
     *
     * @param parser the parser
     */
    public TopicSelectorsImpl(TopicSelectorParser parser) {
        this.parser = parser;
    }

    @Override
    public TopicSelector parse(String expression) throws IllegalArgumentException {
        // A null expression fails with NullPointerException before it reaches the parser.
        return parser.parse(Objects.requireNonNull(expression, "expression is null"));
    }

    @Override
    public TopicSelector anyOf(String... expressions) throws IllegalArgumentException {
        // Each expression is parsed in turn, so the first invalid or null one throws and no set is
        // built. A null array fails earlier, on its length.
        final List<TopicSelector> selectors = new ArrayList<>(expressions.length);
        for (String expression : expressions) {
            selectors.add(parse(expression));
        }
        return parser.selectorSet(selectors);
    }
}
