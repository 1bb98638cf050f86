/*
 * Stand-in for the publish/subscribe server: the session filters that the client control and
 * messaging features name sessions by. It is not the real server; it reads a plain subset of the
 * filter language.
 */
package com.dortaria.diffusion.stub.server;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * A parsed session filter, tested against a session's properties. Reads {@code all},
 * {@code KEY is|eq|ne|=|== |!= 'value'}, {@code KEY in ['a', 'b']}, {@code has 'role'},
 * {@code hasRoles ['a', 'b']}, {@code and}/{@code &&}, {@code or}/{@code ||}, {@code not}/{@code !}
 * and parentheses. Values are quoted with single or double quotes.
 */
@Immutable
final class SessionFilter {

    private final Predicate<Map<String, String>> predicate;

    private SessionFilter(Predicate<Map<String, String>> predicate) {
        this.predicate = predicate;
    }

    /**
     * Parses a filter.
     *
     * @param text the filter
     * @return the filter
     * @throws InvalidFilter if the text is not a filter
     */
    static SessionFilter parse(String text) throws InvalidFilter {
        final Parser parser = new Parser(text);
        final Predicate<Map<String, String>> predicate = parser.or();
        parser.skipSpace();
        if (parser.pos < text.length()) {
            throw new InvalidFilter("Unexpected '" + text.substring(parser.pos) + "'", parser.pos);
        }
        return new SessionFilter(predicate);
    }

    /**
     * @param properties a session's properties
     * @return true if the filter selects the session
     */
    boolean matches(Map<String, String> properties) {
        return predicate.test(properties);
    }

    /**
     * A filter that cannot be read, with the column at which reading failed.
     */
    static final class InvalidFilter extends Exception {
        private static final long serialVersionUID = 1L;
        private final int column;

        InvalidFilter(String message, int column) {
            super(message);
            this.column = column;
        }

        int getColumn() {
            return column;
        }
    }

    /**
     * @return the roles named by a session's {@code $Roles} property, empty if it has none
     */
    static Set<String> roles(Map<String, String> properties) {
        final String roles = properties.get(Session.ROLES);
        return roles == null ? Set.of() : PropertyUtils.stringToSet(roles);
    }

    /**
     * Recursive descent over the filter text.
     */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Predicate<Map<String, String>> or() throws InvalidFilter {
            Predicate<Map<String, String>> result = and();
            while (keyword("or") || symbol("||")) {
                result = result.or(and());
            }
            return result;
        }

        private Predicate<Map<String, String>> and() throws InvalidFilter {
            Predicate<Map<String, String>> result = unary();
            while (keyword("and") || symbol("&&")) {
                result = result.and(unary());
            }
            return result;
        }

        private Predicate<Map<String, String>> unary() throws InvalidFilter {
            if (keyword("not") || symbol("!")) {
                return unary().negate();
            }
            if (symbol("(")) {
                final Predicate<Map<String, String>> inner = or();
                expect(")");
                return inner;
            }
            if (keyword("all")) {
                return p -> true;
            }
            if (keyword("hasRoles")) {
                final List<String> wanted = list();
                return p -> roles(p).containsAll(wanted);
            }
            if (keyword("has")) {
                final String role = value();
                return p -> roles(p).contains(role);
            }
            final String key = identifier();
            if (keyword("in")) {
                final List<String> values = list();
                return p -> values.contains(p.get(key));
            }
            final boolean negate;
            if (keyword("is") || keyword("eq") || symbol("==") || symbol("=")) {
                negate = false;
            }
            else if (keyword("ne") || symbol("!=")) {
                negate = true;
            }
            else {
                throw new InvalidFilter("Expected an operator after '" + key + "'", pos);
            }
            final String value = value();
            return p -> value.equals(p.get(key)) != negate;
        }

        private List<String> list() throws InvalidFilter {
            expect("[");
            final List<String> values = new ArrayList<>();
            if (!symbol("]")) {
                do {
                    values.add(value());
                }
                while (symbol(","));
                expect("]");
            }
            return values;
        }

        private String identifier() throws InvalidFilter {
            skipSpace();
            final int start = pos;
            while (pos < text.length() &&
                (Character.isLetterOrDigit(text.charAt(pos)) || "$_-.".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            if (start == pos) {
                throw new InvalidFilter("Expected a property name", pos);
            }
            return text.substring(start, pos);
        }

        private String value() throws InvalidFilter {
            skipSpace();
            if (pos >= text.length() || (text.charAt(pos) != '\'' && text.charAt(pos) != '"')) {
                throw new InvalidFilter("Expected a quoted value", pos);
            }
            final char quote = text.charAt(pos++);
            final StringBuilder result = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != quote) {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                }
                result.append(c);
            }
            if (pos >= text.length()) {
                throw new InvalidFilter("Unterminated value", pos);
            }
            pos++;
            return result.toString();
        }

        private boolean keyword(String word) {
            skipSpace();
            final int end = pos + word.length();
            if (text.regionMatches(true, pos, word, 0, word.length()) &&
                (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        private boolean symbol(String symbol) {
            skipSpace();
            if (text.startsWith(symbol, pos)) {
                pos += symbol.length();
                return true;
            }
            return false;
        }

        private void expect(String symbol) throws InvalidFilter {
            if (!symbol(symbol)) {
                throw new InvalidFilter("Expected '" + symbol + "'", pos);
            }
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
