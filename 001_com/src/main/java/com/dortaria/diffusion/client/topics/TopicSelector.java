package com.dortaria.diffusion.client.topics;

/**
 * A selector of topic paths, parsed from an expression by
 * {@link TopicSelectors}.
 */
public interface TopicSelector {

    /**
     * Prefix of path expressions.
     */
    String PATH_PREFIX = ">";

    /**
     * Prefix of split-path pattern expressions.
     */
    String SPLIT_PATH_PATTERN_PREFIX = "?";

    /**
     * Prefix of full-path pattern expressions.
     */
    String FULL_PATH_PATTERN_PREFIX = "*";

    /**
     * Prefix of selector set expressions.
     */
    String SELECTOR_SET_PREFIX = "#";

    /**
     * @return the type of the selector
     */
    Type getType();

    /**
     * @return the longest topic path that every selected path starts with,
     *         ending at a whole path segment; may be empty
     */
    String getPathPrefix();

    /**
     * @return the expression of the selector, with its type prefix
     */
    String getExpression();

    /**
     * @param topicPath a topic path
     * @return true if the selector selects the path
     */
    boolean selects(String topicPath);

    /**
     * The type of a selector, which an expression names by its first character.
     */
    enum Type {
        /**
         * Selects a single path.
         */
        PATH(PATH_PREFIX),

        /**
         * Selects paths whose segments each match a regular expression.
         */
        SPLIT_PATH_PATTERN(SPLIT_PATH_PATTERN_PREFIX),

        /**
         * Selects paths that match a regular expression as a whole.
         */
        FULL_PATH_PATTERN(FULL_PATH_PATTERN_PREFIX),

        /**
         * Selects the paths any of its component selectors select.
         */
        SELECTOR_SET(SELECTOR_SET_PREFIX);

        /**
         * The first character of an expression; for example ">a/b" is a PATH expression, and
         * getExpression keeps the ">".
         */
        private final String expressionPrefix;

        /**
         * Each constant takes its prefix from the matching TopicSelector constant, so the two
         * cannot differ.
         */
        Type(String expressionPrefix) {
            this.expressionPrefix = expressionPrefix;
        }

        /**
         * @return the character that starts expressions of this type
         */
        public String getExpressionPrefix() {
            // The same string as the matching *_PREFIX constant of TopicSelector.
            return expressionPrefix;
        }
    }
}
