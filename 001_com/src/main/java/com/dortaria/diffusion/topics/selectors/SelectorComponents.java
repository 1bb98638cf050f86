package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.BitSet;

import net.jcip.annotations.Immutable;

/**
 * Internal utility to separate the components of a selector and normalise them.
 *
 */
@Immutable
final class SelectorComponents {
    /**
     * The characters that make a string a regex rather than a literal path; '/' is not included,
     * so separators stay literal.
     */
    private static final BitSet META_CHARS = new BitSet();
    static {
        META_CHARS.set('*');
        META_CHARS.set('.');
        META_CHARS.set('+');
        META_CHARS.set('?');
        META_CHARS.set('^');
        META_CHARS.set('$');
        META_CHARS.set('{');
        META_CHARS.set('}');
        META_CHARS.set('(');
        META_CHARS.set(')');
        META_CHARS.set('[');
        META_CHARS.set(']');
        META_CHARS.set('\\');
        META_CHARS.set('|');
    }

    private final TopicSelector.Type type;
    private final String base;
    private final String prefix;
    private final int suffixIndex;
    private final String remainder;
    private final DescendantQualifier qualifier;

    /**
     * Creates {@link SelectorComponents} containing the required components.
     *
     * @param type the selector type
     * @param remainder the path or expression remainder
     * @return new {@link SelectorComponents}
     */
    static SelectorComponents create(TopicSelector.Type type, String remainder) {
        String prefix;
        DescendantQualifier qualifier;
        String base;
        int suffixIndex;

        if (type == TopicSelector.Type.PATH) {
            // Plain paths keep the remainder as the base; only the prefix is canonicalised.
            prefix = TopicPathUtilities.canonicalisePath(remainder);
            qualifier = DescendantQualifier.MATCH;
            base = remainder;
            suffixIndex = remainder.length();
        } else {
            // "//" must be tested before "/", since every "//" ending also ends with "/".
            if (remainder.endsWith("//")) {
                qualifier = DescendantQualifier.MATCH_AND_DESCENDANTS;
                base = TopicPathUtilities.canonicalisePath(remainder.substring(0, remainder.length() - 2));
            } else if (remainder.endsWith("/")) {
                qualifier = DescendantQualifier.DESCENDANTS_OF_MATCH;
                base = TopicPathUtilities.canonicalisePath(remainder.substring(0, remainder.length() - 1));
            } else {
                qualifier = DescendantQualifier.MATCH;
                base = TopicPathUtilities.canonicalisePath(remainder);
            }
            Pair<String, Integer> prefixAndSuffixIndex = extractPathPrefixFromRegex(base);
            prefix = prefixAndSuffixIndex.getFirst();
            suffixIndex = prefixAndSuffixIndex.getSecond();
        }
        return new SelectorComponents(type, base, prefix, suffixIndex, remainder, qualifier);
    }

    private SelectorComponents(TopicSelector.Type type, String base, String prefix, int suffixIndex, String remainder,
            DescendantQualifier qualifier) {

        this.type = type;
        this.base = base;
        this.prefix = prefix;
        this.suffixIndex = suffixIndex;
        this.remainder = remainder;
        this.qualifier = qualifier;
    }

    DescendantQualifier getQualifier() {
        return qualifier;
    }

    String getRemainder() {
        return remainder;
    }

    String getPrefix() {
        return prefix;
    }

    String getSuffix() {
        // An index of zero means no literal prefix, so the whole base is the suffix; otherwise the
        // separator at suffixIndex is skipped.
        return suffixIndex == 0 ? base : base.substring(suffixIndex + 1);
    }

    String getBase() {
        return base;
    }

    TopicSelector.Type getType() {
        return type;
    }

    boolean usePathSelector() {
        if (type == TopicSelector.Type.PATH) {
            return true;
        } else if (type == TopicSelector.Type.SELECTOR_SET || prefix.isEmpty()) {
            return false;
        } else if (base.indexOf('\\') == -1) {
            // Without escapes the base is a plain path only if it is the whole prefix
            return prefix.equals(base);
        } else {
            // With escapes, the prefix is the unescaped text, so matching it against the base
            // checks whether the base selects only that path.
            return prefix.matches(base);
        }
    }

    /**
     * Enumerates a finite set of parsing states as part of an FSM.
     */
    private static enum Parser {
        NORMAL {
            @Override
            public boolean isValid(char c) {
                return !META_CHARS.get(c);
            }
        },
        QUOTED {
            @Override
            public boolean isValid(char c) {
                return true;
            }
        };

        abstract boolean isValid(char c);
    }

    /**
     * Check if a character is a regex meta-character.
     *
     * @param c the character to test
     * @return true iff c is a special character in regular expressions
     */
    static boolean isRegexMetaCharacter(char c) {
        return META_CHARS.get(c);
    }

    /**
     * Tests whether a given string might be a regular expression.
     *
     * @param s a string to be tested
     * @return {@code true} if the string contains regular expression meta-characters, otherwise {@code false}
     */
    static boolean containsRegexMetaCharacters(String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (isRegexMetaCharacter(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extract the full path prefix from an expression. The prefix consists of
     * complete path parts with no regex meta-characters (see
     * {@link #isRegexMetaCharacter(char)}). Regular expressions containing
     * escapes, including literal sequences delimited by {@code "\Q"} and
     * {@code "\E"}, are handled by
     * {@link #extractPathPrefixFromEscapedRegex(String, int)}.
     *
     * @param remainder the selector expression
     * @return the path prefix and the index of the separator that follows it
     */
    static Pair<String, Integer> extractPathPrefixFromRegex(String remainder) {
        // currentStart records the start of a run of trailing slashes, so "a/b//" gives prefix
        // "a/b"; saveStart is the last separator seen.
        int currentStart = remainder.length(), saveStart = 0;
        boolean inPrefix = true;

        for (int i = 0; i < remainder.length(); ++i) {
            char c = remainder.charAt(i);
            if (c == '\\') {
                return extractPathPrefixFromEscapedRegex(remainder, saveStart);
            } else if (isRegexMetaCharacter(c)) {
                inPrefix = false;
                break;
            } else if (c == '/') {
                // Consecutive separators keep the index of the first one in the run.
                currentStart = Math.min(currentStart, i);
                saveStart = i;
            } else {
                currentStart = remainder.length();
            }
        }
        // With no meta-character the whole base, minus trailing slashes, is the prefix; otherwise
        // the prefix is cut at the last separator before the meta-character.
        return inPrefix ? Pair.of(remainder.substring(0, currentStart), currentStart)
                : Pair.of(remainder.substring(0, saveStart), saveStart);
    }

    /**
     * Core of {@link #extractPathPrefixFromRegex(String)}; handles the case of
     * escape sequences in the source expression. Escaped non-alphabetic
     * characters and sequences quoted by {@code \Q} and {@code \E} are taken
     * literally; the prefix ends at the last separator before any other escape
     * or regex meta-character.
     *
     * @param remainder the path regular expression
     * @param idx index of the last separator before the first escape
     * @return the literal prefix and the index of the separator that follows it
     */
    private static Pair<String, Integer> extractPathPrefixFromEscapedRegex(String remainder, int idx) {
        StringBuilder path = new StringBuilder(remainder.length());
        // Text before idx has no escapes or meta-characters, so it is copied as is.
        path.append(remainder, 0, idx);

        Parser parser = Parser.NORMAL;
        int firstIdx = idx, count = idx;

        for (int i = idx; i < remainder.length(); ++i) {
            char c = remainder.charAt(i);

            // A backslash in the last position falls to the else branch and is checked as an
            // ordinary character.
            if (c == '\\' && i < remainder.length() - 1) {
                char next = remainder.charAt(i + 1);

                if (parser == Parser.NORMAL) {
                    ++i;
                    if (next == 'Q') {
                        parser = Parser.QUOTED;
                    } else if (isAsciiAlpha(next)) {
                        // Once we get to a character that needs to be
                        // interpreted, we simply won't know how much of the
                        // remainder is referred to in the subsequent
                        // interpretation (a sequence of regex characters might
                        // ignore delimiters, such as \x{0010ffff}).
                        return Pair.of(path.substring(0, count), firstIdx);
                    } else {
                        path.append(next);
                    }
                } else {
                    assert parser == Parser.QUOTED : parser;
                    if (next == 'E') {
                        ++i;
                        parser = Parser.NORMAL;
                    } else {
                        // Inside \Q...\E a backslash not followed by E is literal.
                        path.append(c);
                    }
                }
            } else {
                if (c == '/') {
                    // Remember the position of the last separator and the literal length up to it,
                    // so an early stop can cut back to a whole segment.
                    firstIdx = i;
                    count = path.length();
                } else if (!parser.isValid(c)) {
                    return Pair.of(path.substring(0, count), firstIdx);
                }
                path.append(c);
            }
        }

        // Reaching the end means everything is literal, but firstIdx still points at the last
        // separator.
        return Pair.of(path.toString(), firstIdx);
    }

    private static boolean isAsciiAlpha(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }
}
