package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import net.jcip.annotations.Immutable;

/**
 * The base class for {@link TopicSelector} implementations.
 *
 */
@Immutable
abstract class AbstractTopicSelector implements TopicSelector {
    private final String remainder;
    private final String prefix;
    private final Type type;
    private final int hash;

    protected AbstractTopicSelector(String remainder, String prefix, Type type) {
        this.remainder = remainder;
        this.prefix = prefix;
        this.type = type;
        // The hash is computed once here; equals compares it before the strings, so it must stay
        // consistent with type and remainder.
        hash = type.hashCode() * 31 + remainder.hashCode();
    }

    @Override
    public final Type getType() {
        return type;
    }

    @Override
    public final String getPathPrefix() {
        return prefix;
    }

    @Override
    public final String getExpression() {
        return type.getExpressionPrefix() + remainder;
    }

    final void appendExpression(StringBuilder b) {
        b.append(type.getExpressionPrefix()).append(remainder);
    }

    /**
     * Utility method to determine whether a path begins with another path.
     *
     * @param suffixPath the path to be tested as a prefix for the {@code fullPath}
     * @param fullPath the path to be tested for prefixing by the {@code suffixPath}
     * @return true if, and only if, {@code fullPath} begins with the
     * {@code suffixPath}
     */
    static boolean startsWithPath(String fullPath, String suffixPath) {
        // An empty prefix matches every path.
        if (suffixPath.isEmpty()) {
            return true;
        }
        int suffixLength = suffixPath.length();
        // The character after the prefix must be a separator or the end of the path, so a partial
        // segment never counts as a match.
        return (fullPath.length() == suffixLength || (fullPath.length() > suffixLength
                && fullPath.charAt(suffixLength) == '/'))
            && TopicPathUtilities.startsWith(fullPath, suffixPath);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Exact class equality keeps subclasses with the same type and remainder from comparing
        // equal.
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }

        AbstractTopicSelector ref = (AbstractTopicSelector) obj;

        return hash == ref.hashCode() && type.equals(ref.type) && remainder.equals(ref.remainder);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return type + ":" + remainder;
    }
}
