package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.java7.Streams;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * Implements a complete topic selector parser with a cache and support for most
 * selector types; partner implementations are responsible only for creating the
 * final selectors of different types. As such, each client needs to extend this
 * class and provide its own cache and selector-class-specific parsing functions.
 *
 * @param <T> the supported selector class
 */
@ThreadSafe
@Immutable
public abstract class AbstractTopicSelectorParserImpl<T extends TopicSelector> implements TopicSelectorParser {

    /**
     * The delimiter used between path expressions in selector expression sets.
     */
    public static final String DELIMITER = "////";

    /**
     * The negative lookahead splits on the last four slashes of a longer run, so "a/////b" splits
     * into "a/" and "b", keeping the extra slash with the left expression.
     */
    private static final Pattern DELIMITER_SPLIT_PATTERN = Pattern.compile(DELIMITER + "(?!/)");

    /**
     * A limit on the number of regular expressions to expand from a single
     * selector into sub-selectors when disjunctions appear at the start
     * of a path segment.
     */
    private static final int EXPANSION_LIMIT = Integer.getInteger("diffusion.split_path_disjunction_expansion_limit", 128);

    private final Cache<String, T> cache;
    private final Function<SelectorComponents, T> createPathSelector;
    private final CreateSplitPathSelector<T> createSplitPathSelector;
    private final CreateFullPathSelector<T> createFullPathSelector;
    private final CreateSetSelector<T> createSetSelector;

    protected AbstractTopicSelectorParserImpl(
        Cache<String, T> cache,
        Function<SelectorComponents, T> pathSelectorFactory,
        CreateSplitPathSelector<T> partSelectorFactory,
        CreateFullPathSelector<T> treeSelectorFactory,
        CreateSetSelector<T> selectorSetFactory) {

        this.cache = cache;
        createPathSelector = pathSelectorFactory;
        createSplitPathSelector = partSelectorFactory;
        createFullPathSelector = treeSelectorFactory;
        createSetSelector = selectorSetFactory;
    }

    @Override
    public T parse(String expression) throws IllegalArgumentException {
        return parseInternal(expression, new ParseContext());
    }

    private T parseInternal(String expression, ParseContext parseContext) {
        // Each distinct expression is parsed once; the parse context only bounds disjunction
        // expansion while a value is being computed.
        return cache.computeIfAbsent(expression , e -> parseExpression(e, parseContext));
    }

    @Override
    public TopicSelector selectorSet(List<? extends TopicSelector> selectors) {
        CreateSetSelector<TopicSelector> factory = SelectorSet::new;
        return selectorSet(factory, selectors);
    }

    /**
     * Method that maybe is used by from more generic areas in the code to build
     * a set selector.
     *
     * @param selectorSetFactory to use for the factory
     * @param selectors to build from
     *
     * @return a selector set
     *
     * @param <X> the supported selector class
     */
    protected static final <X extends TopicSelector> X selectorSet(CreateSetSelector<X> selectorSetFactory, List<? extends X> selectors) {
        // A single selector is returned as is, without wrapping or flattening.
        if (selectors.size() == 1) {
            return selectors.get(0);
        }
        // Nested sets are flattened and duplicates dropped; if only one selector remains, it is
        // returned instead of a set.
        List<X> flattened = flattenSelectors(Streams.stream(selectors));
        if (flattened.size() == 1) {
            return flattened.get(0);
        }
        return selectorSetFactory.apply(flattened, selectorSetRemainder(flattened), TopicSelector.Type.SELECTOR_SET);
    }

    private static String selectorSetRemainder(List<? extends TopicSelector> selectors) {
        // Thirty characters per selector is only an initial capacity guess; the builder grows as
        // needed.
        StringBuilder remainder = new StringBuilder(selectors.size() * 30);
        for (TopicSelector s : selectors) {
            if (remainder.length() > 0) {
                remainder.append(DELIMITER);
            }
            ((AbstractTopicSelector) s).appendExpression(remainder);
        }
        return remainder.toString();
    }

    /**
     * Only one level of nesting is flattened, and distinct keeps the first occurrence of each
     * equal selector, in order.
     */
    private static <X extends TopicSelector> List<X> flattenSelectors(Stream<? extends X> selectors) {
        return selectors
            .flatMap(s -> {
                if (s instanceof SelectorSet) {
                    @SuppressWarnings("unchecked")
                    Collection<X> component = (Collection<X>) ((SelectorSet) s).getComponentSelectors();
                    return Streams.stream(component);
                }
                return Streams.streamOf(s);
            })
            .distinct()
            .collect(Collectors.toList());
    }

    private T parseExpression(String expression, ParseContext parseContext) throws IllegalArgumentException {
        SelectorComponents components = parseComponents(expression);
        // Pattern expressions with no regex meta-characters are treated as plain path selectors.
        if (components.usePathSelector()) {
            return createPathSelector.apply(components);
        }
        switch (components.getType()) {
        case SPLIT_PATH_PATTERN:
            return parseSplitPatternSelector(components, parseContext);
        case FULL_PATH_PATTERN:
            return parseFullPatternSelector(components);
        case SELECTOR_SET:
        // Unknown types fall through to the set parser.
        default:
            return parseSetSelector(components, parseContext);
        }
    }

    private T parseSplitPatternSelector(SelectorComponents components, ParseContext parseContext) {
        // Part numbers in error messages count from the first segment after the prefix.
        int prefixParts = TopicPathUtilities.countParts(components.getPrefix(), 0);
        // The limit of -1 keeps trailing empty strings, so a trailing empty part is reported as an
        // error rather than silently dropped.
        String[] partExpressions = components.getSuffix().split(TopicPathUtilities.PATH_SEPARATOR_STRING, -1);
        StringPredicate[] predicates = new StringPredicate[partExpressions.length];
        String[] literals = new String[partExpressions.length];
        for (int i = 0; i < partExpressions.length; ++i) {
            String part = partExpressions[i];
            String context = "part #" + (prefixParts + i) + " of \"" + components.getRemainder() + "\"";

            if (part.isEmpty()) {
                throw new IllegalArgumentException("An empty regular expression will never match. [" + context + "]");
            }

            if (SelectorComponents.containsRegexMetaCharacters(part)) {
                // Only the first part after the prefix is expanded, and only while the running
                // count is below EXPANSION_LIMIT; past that the part is compiled as a single
                // regex.
                if (i == 0 && parseContext.getExpandedCount() < EXPANSION_LIMIT) {
                    T sub = maybeExpandDisjunctionsToSelectorSet(components, part, parseContext);
                    if (sub != null) {
                        return sub;
                    }
                }
                predicates[i] = compilePredicate(part, context);
            } else {
                // Literal parts are compared by exact region match, and literals[i] is left null
                // for regex parts.
                predicates[i] = (fullPath, start, end) -> hasPathSuffix(fullPath, start, end, part);
                literals[i] = '/' + part;
            }
        }

        return createSplitPathSelector.apply(predicates, literals, components);
    }

    private T maybeExpandDisjunctionsToSelectorSet(SelectorComponents components, String part, ParseContext parseContext) {
        Stream<String> disjunctParts = maybeExpandPartToDisjunctParts(part);
        if (disjunctParts == null) {
           return null;
        }
        String prefix = components.getPrefix();
        // Each disjunct is rebuilt as a split-path expression, e.g. prefix "a", part "(?:x|y)z",
        // suffix "/c" gives "?a/xz/c" and "?a/yz/c".
        String partTypeAndPrefix = prefix.isEmpty() ? "?" : "?" + prefix + "/" ;
        String partSuffix = components.getSuffix().substring(part.length());
        List<String> expressions = disjunctParts
            .map(p -> partTypeAndPrefix + p + partSuffix + components.getQualifier().getSuffix())
            .collect(Collectors.toList());
        // One selector is replaced by n, so the count grows by n - 1.
        parseContext.addToExpandedCount(expressions.size() - 1);
        return createSetSelector.apply(
            flattenSelectors(Streams.stream(expressions)
                .map(e -> parseInternal(e, parseContext))),
            components.getRemainder(),
            TopicSelector.Type.SPLIT_PATH_PATTERN);
    }

    private static StringPredicate compilePredicate(String expression, String context) {
        if (selectsAnything(expression)) {
            // These patterns accept any segment; ".+" is included because path segments are never
            // empty.
            return (path, start, end) -> true;
        }
        Pattern pattern = compileRegularExpression(expression, context);
        // matches() is anchored to the whole segment, not a substring of it.
        return (path, start, end) -> pattern.matcher(path.substring(start, end)).matches();
    }

    private static boolean selectsAnything(String expression) {
        return ".*".equals(expression)
            || ".*+".equals(expression)
            || ".+".equals(expression)
            || ".++".equals(expression);
    }

    private static boolean hasPathSuffix(String path, int start, int end, String part) {
        int length = end - start;
        return length == part.length()
            && path.regionMatches(start, part, 0, length);
    }

    /**
     * Determine if an expression may be expanded into a set of sub-expressions.
     * The main use-case is where disjunctions appear at the start of a path
     * segment (i.e. path prefix not separated from the rest of the expression
     * by "/").
     *
     * @param expression can be any regular expression
     * @return if the expression (specifically, the expression suffix) begins
     * with one or more disjunctions (i.e. a literal prefix followed by a
     * parenthesized disjunction of sub-expressions and an optional literal
     * suffix), a stream with an item for each disjunct with the prefix and
     * suffix appended; else null
     */
    private static Stream<String> maybeExpandPartToDisjunctParts(String expression) {
        // Stays null until the first disjunction separator is found
        List<String> disjuncts = null;

        // Start of the literal text for the current disjunct.
        int regularSubstringStart = 0;
        // The text before "(?:" becomes the prefix of every disjunct.
        int disjunctionPrefixEnd = 0;

        for (int i = 0; i < expression.length(); ++i) {
            char c = expression.charAt(i);
            // Only the first non-capturing group is recognised; any other '(' returns null through
            // the meta-character test.
            if (disjuncts == null && c == '(' && expression.regionMatches(i + 1, "?:", 0, 2)) {
                disjunctionPrefixEnd = i;
                regularSubstringStart = i + 3;
                // Skip the two characters of "?:" after the open bracket
                i += 2;
            } else if (c == '|') {
                if (disjuncts == null) {
                    disjuncts = new ArrayList<>();
                }
                disjuncts.add(expression.substring(regularSubstringStart, i));
                regularSubstringStart = i + 1;
            } else if (disjuncts != null && c == ')') {
                // The text after ')' becomes the suffix of every disjunct and must be literal.
                String suffix = expression.substring(i + 1);
                if (SelectorComponents.containsRegexMetaCharacters(suffix)) {
                    // If there are special characters (other than what we're looking
                    // for here) in the suffix, give up
                    return null;
                }
                disjuncts.add(expression.substring(regularSubstringStart, i));
                String prefix = expression.substring(0, disjunctionPrefixEnd);
                return Streams.stream(disjuncts).map(d -> prefix + d + suffix);
            } else if (SelectorComponents.isRegexMetaCharacter(c)) {
                return null;
            }
        }
        // The loop ends here only for a top-level disjunction with no group, e.g. "a|b"; any '|'
        // creates the list.
        assert disjuncts != null : expression;
        disjuncts.add(expression.substring(regularSubstringStart));
        String prefix = expression.substring(0, disjunctionPrefixEnd);
        return Streams.stream(disjuncts).map(d -> prefix + d);
   }

    private T parseFullPatternSelector(SelectorComponents components) {
        String baseRegex = components.getBase();

        // The delimiter is rejected so the full-path pattern cannot be confused with a set
        // separator when the set is written back as an expression.
        if (baseRegex.contains(AbstractTopicSelectorParserImpl.DELIMITER)) {
            throw new IllegalArgumentException("Regular expression contains illegal sequence \"" + AbstractTopicSelectorParserImpl.DELIMITER + "\"");
        }

        String context = "in full path pattern \"" + components.getRemainder() + "\"";
        // The base pattern is compiled as well as the qualified pattern; both go to the factory,
        // the base one to test whether a path matches the selected tree.
        Pattern selectTreePattern = compileRegularExpression(baseRegex, context);
        String regex;
        switch (components.getQualifier()) {
        case MATCH:
            regex = baseRegex;
            break;
        case DESCENDANTS_OF_MATCH:
            regex = baseRegex + "/.+";
            break;
        case MATCH_AND_DESCENDANTS:
        default:
            // Matches the base path itself, or any path below it.
            regex = baseRegex + "(?:$|/.+)";
            break;
        }
        Pattern selectsPattern = compileRegularExpression(regex, context);
        return createFullPathSelector.apply(selectTreePattern, selectsPattern, components);
    }

    private static Stream<String> splitRemainder(String remainder) {
        // An empty set expression yields no selectors, and the resulting set is empty.
        if (remainder.isEmpty()) {
            return Stream.empty();
        }
        return DELIMITER_SPLIT_PATTERN.splitAsStream(remainder);
    }

    private T parseSetSelector(SelectorComponents components, ParseContext parseContext) {
        List<T> selectors = splitRemainder(components.getRemainder())
            .map(e -> parseInternal(e, parseContext))
            .distinct()
            .collect(Collectors.toList());

        // A set with one distinct member collapses to that member.
        if (selectors.size() == 1) {
            return selectors.get(0);
        }
        return createSetSelector.apply(selectors, selectorSetRemainder(selectors), TopicSelector.Type.SELECTOR_SET);
    }

    private static Pattern compileRegularExpression(String expression, String context) {
        if (expression.isEmpty()) {
            throw new IllegalArgumentException("An empty regular expression will never match. [" + context + "]");
        }

        try {
            return Pattern.compile(expression);
        }
        catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("Bad regular expression [" + e.getMessage() + ", " + context + "]", e);
        }
    }

    /**
     * Parse a string containing a selector expression to determine the type of
     * topic selector and its components.
     *
     * @param expression the selector expression
     * @return the {@link SelectorComponents} of the expression
     * @throws IllegalArgumentException if the expression could not be parsed
     *         as a selector
     */
    private static SelectorComponents parseComponents(String expression) {
        if (expression.isEmpty()) {
            throw new IllegalArgumentException("Empty expression");
        }

        TopicSelector.Type type;
        String remainder;

        switch (expression.charAt(0)) {
            case '>':
                type = TopicSelector.Type.PATH;
                remainder = expression.substring(1);
                break;
            case '#':
                type = TopicSelector.Type.SELECTOR_SET;
                remainder = expression.substring(1);
                break;
            case '*':
                type = TopicSelector.Type.FULL_PATH_PATTERN;
                remainder = optimiseFullPathSuffix(expression.substring(1));
                break;
            case '?':
                type = TopicSelector.Type.SPLIT_PATH_PATTERN;
                remainder = optimiseSplitPathSuffix(expression.substring(1));
                break;
            // These first characters are rejected, not treated as part of a plain path.
            case '<':
            case '&':
            case '$':
            case '%':
                // Unknown/unsupported expression types starting with special
                // characters
                throw new IllegalArgumentException("Unknown expression type: " + expression);
            default:
                // No special first character, path specification -- not a special expression type
                type = TopicSelector.Type.PATH;
                remainder = expression;
                break;
        }
        return SelectorComponents.create(type, remainder);
    }

    private static String optimiseFullPathSuffix(String remainder) {
        if (remainder.length() > ".*//".length() + 1 && remainder.endsWith("/.*//")) {
            remainder = remainder.substring(0, remainder.length() - ".*//".length());
        } else if (remainder.length() > ".*".length() + 1 && remainder.endsWith("/.*")) {
            remainder = remainder.substring(0, remainder.length() - ".*".length());
        }
        return remainder;
    }

    private static String optimiseSplitPathSuffix(String remainder) {
        if (remainder.length() > ".*//".length() + 1 && remainder.endsWith("/.*//")) {
            remainder = remainder.substring(0, remainder.length() - ".*//".length());
        }
        return remainder;
    }

    @NotThreadSafe
    private static class ParseContext {
        /**
         * Starts at one to count the selector being parsed.
         */
        private int expanded = 1;

        int getExpandedCount() {
            return expanded;
        }

        void addToExpandedCount(int i) {
            expanded += i;
        }
    }

    @FunctionalInterface
    protected interface StringPredicate {
        /**
         * Test whether the characters of a string in the range from
         * {@code start} (inclusive) to {@code end} (exclusive) match a condition.
         *
         * @param s a string
         * @param start index of the first character
         * @param end index one past the last character to test
         * @return {@code true} if the specified characters
         * match the condition; otherwise {@code false}
         */
        boolean test(String s, int start, int end);
    }

    @FunctionalInterface
    protected interface CreateSetSelector<T extends TopicSelector> {
        T apply(Collection<T> components, String remainder, TopicSelector.Type type);
    }

    @FunctionalInterface
    protected interface CreateSplitPathSelector<T extends TopicSelector> {
        T apply(StringPredicate[] predicates, String[] prefixStrings, SelectorComponents components);
    }

    @FunctionalInterface
    protected interface CreateFullPathSelector<T extends TopicSelector> {
        T apply(Pattern selectTreePattern, Pattern selectsPattern, SelectorComponents components);
    }

}
