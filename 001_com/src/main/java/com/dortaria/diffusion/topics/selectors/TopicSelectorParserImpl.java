package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.client.topics.TopicSelector;

import net.jcip.annotations.ThreadSafe;

/**
 * The client's topic selector parser: parses with
 * {@link AbstractTopicSelectorParserImpl} into the selector classes of this
 * package, caching selectors by expression.
 */
@ThreadSafe
public final class TopicSelectorParserImpl extends AbstractTopicSelectorParserImpl<TopicSelector> {

    /**
     * Constructor.
     *
     * @param cache the cache of selectors by expression
     */
    public TopicSelectorParserImpl(Cache<String, TopicSelector> cache) {
        // The base class builds each kind of selector through these factories and keeps them in
        // the cache by expression.
        super(
            cache,
            PathSelector::new,
            SplitPathPatternSelector::new,
            FullPathPatternSelector::new,
            SelectorSet::new);
    }
}
