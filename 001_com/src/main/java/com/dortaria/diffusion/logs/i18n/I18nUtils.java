package com.dortaria.diffusion.logs.i18n;

import java.util.regex.Pattern;

import org.slf4j.helpers.MessageFormatter;

/**
 * Helpers for messages identified by a key. No texts are held for the keys: a message is
 * rendered as its key followed by its arguments.
 */
public final class I18nUtils {

    /**
     * A message key: upper case letters, digits and underscores, starting with a letter.
     */
    private static final Pattern KEY = Pattern.compile("[A-Z][A-Z0-9_]*");

    private I18nUtils() {
        // Prevent instances
    }

    /**
     * Render a message key with its arguments.
     *
     * @param key the message key
     * @param args the arguments
     * @return the translation
     */
    public static I18nLogger.Translation formatMessage(String key, Object... args) {
        return new I18nLogger.Translation(key, args);
    }

    /**
     * Whether a logged message is a message key rather than a pattern.
     *
     * @param message the message
     * @return true if it is a key
     */
    static boolean isKey(String message) {
        // Null is never a key, and the whole message must match, so "Hello {}" is treated as a
        // pattern.
        return message != null && KEY.matcher(message).matches();
    }

    /**
     * A logging pattern that shows a key followed by a number of arguments.
     *
     * @param key the message key
     * @param argumentCount the number of arguments
     * @return the pattern
     */
    static String keyPattern(String key, int argumentCount) {
        // For key "K" and 2 arguments the result is "K: {}, {}"; with 0 arguments it is just "K".
        final StringBuilder sb = new StringBuilder(key);
        for (int i = 0; i < argumentCount; ++i) {
            sb.append(i == 0 ? ": {}" : ", {}");
        }
        return sb.toString();
    }

    /**
     * Render a key with its arguments.
     *
     * @param key the message key
     * @param args the arguments, may be null
     * @return the text
     */
    static String render(String key, Object[] args) {
        final int n = args == null ? 0 : args.length;
        // The placeholders are filled with the arguments, so key "K" with 1 and "a" renders "K: 1,
        // a".
        return MessageFormatter.basicArrayFormat(keyPattern(key, n), args);
    }
}
