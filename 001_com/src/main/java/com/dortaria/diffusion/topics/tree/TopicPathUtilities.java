package com.dortaria.diffusion.topics.tree;

/**
 * Utilities dealing with topic paths.
 *
 */
public final class TopicPathUtilities {
    /**
     * The topic path separator.
     */
    public static final char PATH_SEPARATOR = '/';

    /**
     * The topic path separator as a string.
     */
    public static final String PATH_SEPARATOR_STRING = Character.toString(PATH_SEPARATOR);

    /**
     * Private constructor.
     */
    private TopicPathUtilities() {
    }

    /**
     * Canonicalise a topic path - removing any leading or trailing {@link #PATH_SEPARATOR} characters.
     *
     * @param topicPath the topic path to canonicalise
     *
     * @return the canonical topic path
     */
    public static String canonicalisePath(String topicPath) {
        final int l = topicPath.length();
        // Strips at most one leading separator, so "//a" becomes "/a".
        final int s = l > 0 && topicPath.charAt(0) == PATH_SEPARATOR ? 1 : 0;
        // Requiring a length above one stops the single string "/" from being stripped at both
        // ends, which would give a negative substring range; "/" canonicalises to "".
        final int e = l > 1 && topicPath.charAt(l - 1) == PATH_SEPARATOR ? 1 : 0;

        return topicPath.substring(s, l - e);
    }

    /**
     * Check if a given path is valid. A valid path does not begin or end with a {@link #PATH_SEPARATOR} character and
     * does not contain any sequences of multiple {@link #PATH_SEPARATOR} characters.
     *
     * @param topicPath the topic path to validate
     *
     * @return true if valid, else false
     */
    public static boolean isValidPath(String topicPath) {
        // The empty path is invalid. Checking for emptiness first also keeps the charAt calls in
        // bounds.
        return !topicPath.isEmpty() &&
            topicPath.charAt(0) != PATH_SEPARATOR &&
            topicPath.charAt(topicPath.length() - 1) != PATH_SEPARATOR &&
            !topicPath.contains("" + PATH_SEPARATOR + PATH_SEPARATOR);
    }

    /**
     * Test if a path starts with the characters of a prefix.
     *
     * @param path the path to test
     * @param prefix the prefix path to test against
     *
     * @return true if the path has the prefix, else false
     */
    public static boolean startsWith(String path, String prefix) {
        // The lengths are checked first so the backwards scan cannot index past the end of the
        // path. This is a plain character prefix test, so "a/bc" starts with "a/b".
        if (prefix.length() > path.length()) {
            return false;
        }
        for (int i = prefix.length() - 1; i >= 0; i--) {
            if (path.charAt(i) != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Count the number of parts in a topic path.
     * <p>
     * Note that, as it is expected that the path is valid, a single topic path with no slashes constitutes a single
     * part, and empty paths do not occur.
     *
     * @param path the path to count the parts of
     *
     * @return the number of parts in path
     */
    public static int countParts(String path) {
        return countParts(path, 0);
    }

    /**
     * Count the number of parts from a certain point in a topic path.
     *
     * @param path the path to count the parts of
     * @param start the point to start counting from
     *
     * @return the number of parts in path
     */
    public static int countParts(String path, int start) {
        // A start at or past the end counts as no parts, so the empty path gives 0 rather than 1.
        if (start >= path.length()) {
            return 0;
        }
        int count = 1;
        for (int i = start; i < path.length(); i++) {
            // Each separator adds a part, so "a/b/c" gives 3. Separators are not validated here,
            // so "a//b" also gives 3.
            if (path.codePointAt(i) == TopicPathUtilities.PATH_SEPARATOR) {
                count++;
            }
        }
        return count;
    }
}
