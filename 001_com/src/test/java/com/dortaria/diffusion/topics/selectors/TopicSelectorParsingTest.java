/*
 * Parses topic selector expressions through TopicSelectorsImpl, which is backed by a caching
 * parser, then checks each selector's type, path prefix, expression text and which topic paths it
 * selects. The leading character picks the kind of selector: no marker or ">" gives a single path,
 * "?" a pattern matched segment by segment, "*" a pattern over the whole path, and "#" a set. A
 * trailing "/" or "//" widens a match to descendants. Bad regular expressions, misplaced
 * qualifiers, unknown markers and the empty string are rejected with IllegalArgumentException.
 */
package com.dortaria.diffusion.topics.selectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.impl.TopicSelectorsImpl;

import org.junit.jupiter.api.Test;

/**
 * Parsing and matching of topic selector expressions through the parser and
 * {@link TopicSelectors}.
 */
class TopicSelectorParsingTest {

    private final TopicSelectorParser parser = new TopicSelectorParserImpl(new WeakValueCache<>(30000));
    private final TopicSelectors selectors = new TopicSelectorsImpl(parser);

    @Test
    void pathSelectorsSelectOnePath() {
        final TopicSelector plain = selectors.parse("/a/b/");
        assertEquals(TopicSelector.Type.PATH, plain.getType());
        // Leading and trailing slashes are dropped, so "/a/b/" becomes the path "a/b"; the
        // candidate "/a/b" is likewise matched as "a/b".
        assertEquals("a/b", plain.getPathPrefix());
        assertTrue(plain.selects("a/b"));
        assertTrue(plain.selects("/a/b"));
        assertFalse(plain.selects("a/b/c"));
        // Matching works on whole segments, so "a/bc" is not selected even though it begins with
        // the characters "a/b".
        assertFalse(plain.selects("a/bc"));

        final TopicSelector prefixed = selectors.parse(">a/b");
        assertEquals(">a/b", prefixed.getExpression());
        assertTrue(prefixed.selects("a/b"));

        // Parsed selectors are cached by expression.
        assertSame(prefixed, selectors.parse(">a/b"));
    }

    @Test
    void splitPathPatternsMatchEachSegment() {
        final TopicSelector s = selectors.parse("?a/b\\d+/c");
        assertEquals(TopicSelector.Type.SPLIT_PATH_PATTERN, s.getType());
        // The prefix stops at the first segment holding regex meta-characters, here "b\d+", which
        // leaves "a".
        assertEquals("a", s.getPathPrefix());
        assertTrue(s.selects("a/b12/c"));
        assertFalse(s.selects("a/b/c"));
        assertFalse(s.selects("a/b12/c/d"));
        // Each pattern segment matches exactly one path segment, so "a/b12" with two segments and
        // "a/b12/c/d" with four both fail against a three-segment pattern.
        assertFalse(s.selects("a/b12"));
        assertFalse(s.selects("x/b12/c"));

        // A leading disjunction expands to a set with one selector per branch.
        final TopicSelector disjunction = selectors.parse("?a/(?:x|y)1");
        assertTrue(disjunction.selects("a/x1"));
        assertTrue(disjunction.selects("a/y1"));
        assertFalse(disjunction.selects("a/z1"));

        // A "//" qualifier in the middle of the pattern rather than at its end is refused, and so
        // is the unclosed class "[b".
        assertThrows(IllegalArgumentException.class, () -> selectors.parse("?a/.*//b.*"));
        assertThrows(IllegalArgumentException.class, () -> selectors.parse("?a/[b"));
    }

    @Test
    void fullPathPatternsMatchTheWholePath() {
        final TopicSelector s = selectors.parse("*a/.*/c");
        assertEquals(TopicSelector.Type.FULL_PATH_PATTERN, s.getType());
        assertEquals("a", s.getPathPrefix());
        assertTrue(s.selects("a/b/c"));
        // Unlike "?", the regex here runs over the whole path, so ".*" can span "b/x" across a
        // slash.
        assertTrue(s.selects("a/b/x/c"));
        assertFalse(s.selects("a/b/c/d"));
        assertFalse(s.selects("b/c"));

        // A pattern without meta-characters is a plain path.
        assertTrue(selectors.parse("*a/b").selects("a/b"));
        assertFalse(selectors.parse("*a/b").selects("a/b/c"));
    }

    @Test
    void descendantQualifiersSelectMatchesAndDescendants() {
        final TopicSelector descendants = selectors.parse("?a/b/");
        // A single trailing "/" selects only descendants: "a/b" itself is excluded, while "a/b/c"
        // and deeper paths are included.
        assertFalse(descendants.selects("a/b"));
        assertTrue(descendants.selects("a/b/c"));
        assertTrue(descendants.selects("a/b/c/d"));

        final TopicSelector both = selectors.parse("?a/.*//");
        // "a" fails because the ".*" segment needs a second segment; "//" then admits both the
        // match "a/b" and its descendants.
        assertFalse(both.selects("a"));
        assertTrue(both.selects("a/b"));
        assertTrue(both.selects("a/b/c"));

        final TopicSelector fullBoth = selectors.parse("*a/b.//");
        // "b." needs one character after "b", so "a/b" does not match, while "a/bc" matches and
        // "a/bc/d" is selected as its descendant.
        assertTrue(fullBoth.selects("a/bc"));
        assertTrue(fullBoth.selects("a/bc/d"));
        assertFalse(fullBoth.selects("a/b"));

        final TopicSelector fullDescendants = selectors.parse("*a/b./");
        assertFalse(fullDescendants.selects("a/bc"));
        assertTrue(fullDescendants.selects("a/bc/d"));
    }

    @Test
    void selectorSetsSelectWhatAnyComponentSelects() {
        // "#" starts a set and "////" separates its components, here the path "a/b" and the
        // pattern "?a/c\d".
        final TopicSelector set = selectors.parse("#a/b////?a/c\\d");
        assertEquals(TopicSelector.Type.SELECTOR_SET, set.getType());
        assertTrue(set.selects("a/b"));
        assertTrue(set.selects("a/c1"));
        assertFalse(set.selects("a/c"));

        final TopicSelector anyOf = selectors.anyOf("x/y", "x/z", "x/y");
        assertEquals(TopicSelector.Type.SELECTOR_SET, anyOf.getType());
        assertEquals("x", anyOf.getPathPrefix());
        // The duplicate "x/y" is dropped, each plain path is written back with ">", and the set's
        // prefix is the components' shared first segment "x".
        assertEquals("#>x/y////>x/z", anyOf.getExpression());
        assertTrue(anyOf.selects("x/z"));
        assertFalse(anyOf.selects("x"));

        // A set of one distinct selector is that selector.
        assertEquals(selectors.parse("x/y"), selectors.anyOf("x/y", "x/y"));
        assertThrows(IllegalArgumentException.class, () -> selectors.parse("$a"));
        assertThrows(IllegalArgumentException.class, () -> selectors.parse(""));
    }
}
