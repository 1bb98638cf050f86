package com.pridelia.gateway.util;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterLibrary;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker utility class to generate the document
 * <code>supportedPayloadConverterDetails.json</code> in the resources
 * directory.
 * <p>
 * It can optionally send in a list of payload converters to exclude which
 * will be filtered out and won't appear in the generated document.
 *
 * Instances of this class are thread-safe.
 */
@ThreadSafe
public final class PayloadConverterMetadataGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(PayloadConverterMetadataGenerator.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DEFAULT_FILE_NAME = "/supportedPayloadConverterDetails.json";

    static {
        // Both settings are fixed here, before any use, because MAPPER is shared by every call of
        // generate.
        MAPPER.enable(SerializationFeature.INDENT_OUTPUT);
        // NON_EMPTY drops null and empty fields from each converter's entry in the written
        // document.
        MAPPER.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    private PayloadConverterMetadataGenerator() {  }

    /**
     * Main method that can take a comma separated list of Strings that represent
     * a filter on one or more strings to exclude from the payload converters list.
     * <p>
     * Generates the document held as the {@link #DEFAULT_FILE_NAME} constant.
     *
     * @param args list of Strings that represent a filter
     * @throws URISyntaxException if unable to locate the resources directory
     * @throws IOException if generating the file fails
     */
    public static void main(String[] args) throws URISyntaxException, IOException {
        // "./" resolves to the classpath root, so the document is written next to the compiled
        // resources, not into the source tree.
        URL url = PayloadConverterMetadataGenerator.class.getClassLoader().getResource("./");
        if (url == null) {
            throw new IllegalStateException("Failed to find path for resources");
        }

        // toURI followed by Paths.get decodes escaped characters such as spaces; url.getPath would
        // leave them encoded.
        String resourcePath = Paths.get(url.toURI()).toString();

        // DEFAULT_FILE_NAME already starts with a slash, so it is appended directly without a
        // separator.
        generate(args, new File(resourcePath + DEFAULT_FILE_NAME) );
    }

    /**
     * Generates a file containing the metadata for all available payload converters
     * written in JSON.
     *
     * @param convertersToExclude the array of converters to be excluded
     * @param file the file to write the metadata of the available payload converters
     * @throws IOException when writing or reading the file fails
     */
    static void generate(String[] convertersToExclude, File file) throws IOException {
        PayloadConverterLibrary payloadConverterLibrary = new PayloadConverterLibrary();
        Collection<Metadata<?, ?>> existingMetadata = payloadConverterLibrary.getAllConverterDetails();

        // Names must be unique because exclusion works on names, and duplicate entries would be
        // ambiguous in the generated document.
        if (!hasUniqueConverterNames(existingMetadata)) {
            throw new IllegalStateException("Duplicate converter names found in the list of available payload " +
                "converter metadata. Ensure that the converter names are correctly set in the " +
                "`getMetadata` method of the PayloadConverter");
        }

        List<Metadata<?, ?>> metadataToInclude = new ArrayList<>();
        List<String> converterNameSubstringsToExclude = convertToListOfString(convertersToExclude);

        // An empty filter skips the stream and keeps every converter.
        if (!converterNameSubstringsToExclude.isEmpty()) {
            metadataToInclude.addAll(existingMetadata.stream()
                .filter(converter -> !matchesPatternToExclude(converter.getName(), converterNameSubstringsToExclude))
                .collect(Collectors.toList()));
        } else {
            metadataToInclude.addAll(existingMetadata);
        }

        // The list is converted to a tree first so that the mapper's inclusion and indentation
        // settings apply when it is written.
        JsonNode jsonNode = MAPPER.valueToTree(metadataToInclude);
        MAPPER.writeValue(file, jsonNode);
    }

    private static boolean hasUniqueConverterNames(Collection<Metadata<?, ?>> existingMetadata) {
        Set<String> nameSet = new HashSet<>();
        for (Metadata<?, ?> metadata : existingMetadata) {
            // Set.add returns false for a name already seen, so the first duplicate ends the scan.
            if(!nameSet.add(metadata.getName())){
                return false;
            }
        }
        return true;
    }

    private static boolean matchesPatternToExclude(String name, List<String> converterNameSubstringToExcludes) {
        for (String converterNameSubstringToExclude : converterNameSubstringToExcludes) {
            // This is a substring match that is case sensitive: "Json" excludes every converter
            // whose name contains it, for example both "JsonToX" and "XToJson".
            if (name.contains(converterNameSubstringToExclude)) {
                LOG.info("Skipping converter '{}' from the generated Payload converter metadata document", name);
                return true;
            }
        }

        return false;
    }

    private static List<String> convertToListOfString(String[] args) {
        // An empty argument array yields an empty list, so nothing is excluded.
        if (args.length == 0) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>();
        for (String arg : args) {
            // Arguments may be comma lists or separate values; "a,b" and "a b" both give ["a",
            // "b"]. String.split drops trailing empty parts, but "a,,b" still yields an empty
            // string, which every name contains.
            if (arg.contains(",")) {
                String[] items = arg.split(",");
                result.addAll(Arrays.asList(items));
            } else {
                result.add(arg);
            }
        }
        return result;
    }
}
