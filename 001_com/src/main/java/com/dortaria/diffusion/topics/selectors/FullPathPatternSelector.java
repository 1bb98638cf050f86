package com.dortaria.diffusion.topics.selectors;

import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Selector of the paths that match a regular expression as a whole; the
 * descendant qualifier is already part of the expression.
 */
@Immutable
final class FullPathPatternSelector extends AbstractNonSetTopicSelector {

    private final Pattern selectsPattern;

    /**
     * Constructor.
     *
     * @param selectTreePattern the pattern of the paths matched, without descendants
     * @param selectsPattern the pattern of the paths selected
     * @param components the selector components
     */
    FullPathPatternSelector(Pattern selectTreePattern, Pattern selectsPattern, SelectorComponents components) {
        super(components);
        this.selectsPattern = selectsPattern;
    }

    @Override
    protected boolean confirmSelects(String topicPath) {
        // matches() requires the whole path to match, not a prefix. Descendant handling is already
        // in the pattern, so no qualifier is checked here.
        return selectsPattern.matcher(topicPath).matches();
    }
}
