package com.dortaria.diffusion.client.topics;

/**
 * Parses and combines {@link TopicSelector}s.
 */
public interface TopicSelectors {

    /**
     * Parse an expression.
     *
     * @param expression the selector expression
     * @return the selector
     * @throws IllegalArgumentException if the expression is not valid
     */
    TopicSelector parse(String expression) throws IllegalArgumentException;

    /**
     * Create a selector that selects the paths any of the expressions select.
     *
     * @param expressions the selector expressions
     * @return the selector
     * @throws IllegalArgumentException if an expression is not valid
     */
    TopicSelector anyOf(String... expressions) throws IllegalArgumentException;
}
