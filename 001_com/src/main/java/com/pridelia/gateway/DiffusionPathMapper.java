package com.pridelia.gateway;

import com.pridelia.gateway.util.Util;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicSelectors;

import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Class responsible for mapping Diffusion topic path.
 *
 */
@Immutable
final class DiffusionPathMapper {
    private static final TopicSelectors TOPIC_SELECTORS = Diffusion.topicSelectors();
    /**
     * Matches "<path(i)>" or "<path(i, n)>"; the digits may carry a minus sign so that negatives
     * reach the explicit range check instead of being left unmatched.
     */
    private static final Pattern MAPPING_FUNCTION_REGEX =
        Pattern.compile("<path\\((-?\\d+)(?:,\\s*(-?\\d+))?\\)>");

    private DiffusionPathMapper() {
    }

    /**
     * Method to map a Diffusion topic path to a path based on <code>mappingFunction</code>.
     * For example:<p><blockquote><pre>
     * DiffusionPathMapper.mapDiffusionTopic("foo/bar/baz", "derived/&lt;path(0,1)&gt;/cleansed/&lt;path(2)&gt;")
     * <code>results in</code>: derived/foo/cleansed/baz
     * </pre></blockquote>
     * <p> There may be occasions where the Diffusion message payload requires enrichment,
     *  e.g. based on components of the topic path. The source connector mapping function
     * allows the transformation of inbound topic paths, subscribed to on Diffusion, into new paths.
     * These may be drawn from the existing path components (denoted <code>path(ix)</code> or
     * <code>path(ix,len)</code>), where the first part is the index of the component to draw from
     * and the second part is the number of components (after the index) to include.
     * @param sourcePath the path to map
     * @param mappingFunction the mapping function
     * @return the newly mapped Diffusion path
     *
     * @throws IllegalArgumentException if {@param sourcePath} or {@param mappingFunction} are null <br>
     * or invalid or <code>sourcePath</code> is not a simple path
     * @throws NoSuchElementException if the <code>sourcePath</code> is unable to match the <code>mappingFunction</code>
     */
    public static String mapDiffusionTopic(
        String sourcePath,
        String mappingFunction) {

        if (Util.isBlank(sourcePath) || Util.isBlank(mappingFunction)) {
            throw new IllegalArgumentException("'sourcePath' or 'mappingFunction' is null or empty");
        }

        // Parsing as a topic selector is used to reject wildcards or patterns; only a plain PATH
        // is mapped.
        final TopicSelector topicSelector = TOPIC_SELECTORS.parse(sourcePath);

        if (!TopicSelector.Type.PATH.equals(topicSelector.getType())) {
            throw new IllegalArgumentException(
                "Supplied path '"
                    +  sourcePath
                    + "' is not a simple Diffusion topic path");
        }
        Matcher matcher = MAPPING_FUNCTION_REGEX.matcher(mappingFunction);
        StringBuffer result = new StringBuffer();

        // Each placeholder is replaced in turn; text outside placeholders is copied by
        // appendReplacement and appendTail.
        while (matcher.find()) {

            int start = Integer.parseInt(matcher.group(1));
            String length = matcher.group(2);

            if (start < 0 || length != null && Integer.parseInt(length) < 0) {
                throw new IllegalArgumentException(
                    "'" + mappingFunction + "' is invalid for source path: " + sourcePath);
            }
            // Split on "/" drops trailing empty parts, so "a/b/" counts two parts.
            String[] pathParts = sourcePath.split("/");
            int totalNumberOfParts = pathParts.length;
            int numberOfPartsToInclude = length != null
                ? Integer.parseInt(length)
                : totalNumberOfParts - start;

            // A start beyond the last part throws. A length of zero means "to the end", and a
            // length past the end is cut back: for "foo/bar/baz", path(1,5) gives "bar/baz".
            if (start > totalNumberOfParts - 1 || numberOfPartsToInclude < 0) {
                throw new NoSuchElementException("Mapping function: '" + mappingFunction
                    + "' contains arguments for which parts could not be found for '"
                    + sourcePath + "' path");
            }

            if (numberOfPartsToInclude == 0 ||
                numberOfPartsToInclude > totalNumberOfParts - start) {

                numberOfPartsToInclude = totalNumberOfParts - start;
            }

            StringBuilder mappedParts = new StringBuilder();

            for (int index = start; index < start + numberOfPartsToInclude; index++) {
                if (index > start) {
                    mappedParts.append('/');
                }
                mappedParts.append(pathParts[index]);
            }

            // quoteReplacement stops "$" or "\" in topic parts from being read as group
            // references.
            matcher.appendReplacement(
                result,
                Matcher.quoteReplacement(mappedParts.toString()));
        }
        matcher.appendTail(result);

        return result.toString();
    }
}
