package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Result for a {@link FetchQuery}.
 *
 */
@Immutable
public final class FetchQueryResult {

    private final List<Map<String, String>> properties;
    private final List<IBytes> serialisedProperties;
    private final List<FetchTopicResult> results;
    private final boolean hasMore;

    /**
     * Creates an instance backed by serialised property maps.
     *
     * <p>Backs the property map using the ordering and underlying collection of `properties`.
     *
     * @param properties     ordered, indexed properties
     * @param results        topic results
     * @param hasMore        whether there are more results available
     */
    public static FetchQueryResult createServerResult(
        List<IBytes> properties,
        List<FetchTopicResult> results,
        boolean hasMore) {
        // Server results keep properties in serialised form and leave the materialised list empty;
        // the serialiser uses this emptiness to choose which list to write.
        return new FetchQueryResult(Collections.emptyList(), properties, results, hasMore);
    }

    /**
     * Creates an instance backed by materialised property maps.
     *
     * @param properties     property maps
     * @param results        topic results
     * @param hasMore        whether there are more results available
     */
    public FetchQueryResult(List<Map<String, String>> properties, List<FetchTopicResult> results, boolean hasMore) {
        // Materialised results leave the serialised list empty, so write encodes the maps
        // directly.
        this(properties, Collections.emptyList(), results, hasMore);
    }

    private FetchQueryResult(
        List<Map<String, String>> properties,
        List<IBytes> serialisedProperties,
        List<FetchTopicResult> results,
        boolean hasMore) {
        // The lists are kept without copying, so callers must not change them afterwards.
        this.properties = properties;
        this.serialisedProperties = serialisedProperties;
        this.results = results;
        this.hasMore = hasMore;
    }

    /**
     * Get the indexed properties.
     *
     * @return properties
     */
    public List<Map<String, String>> properties() {
        return properties;
    }

    /**
     * Get the underlying serialised indexed properties.
     *
     * @return properties
     */
    public List<IBytes> serialisedProperties() {
        return serialisedProperties;
    }

    /**
     * Get the result objects.
     *
     * @return Result objects
     */
    public List<FetchTopicResult> results() {
        return results;
    }

    /**
     * Get whether or not there are additional objects available.
     *
     * @return Whether more objects are available
     */
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public int hashCode() {
        // Both property forms are compared, so a server result and a decoded copy of it are not
        // equal even when they hold the same properties.
        return Objects.hash(hasMore, results, properties, serialisedProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        FetchQueryResult other = (FetchQueryResult) obj;
        return hasMore == other.hasMore &&
            results.equals(other.results) &&
            properties.equals(other.properties) &&
            serialisedProperties.equals(other.serialisedProperties);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        // Shows whichever property form is populated, relying on only one of the two being
        // non-empty.
        sb.append("FetchQueryResult ")
            .append("[properties=")
            .append(properties.isEmpty() ? serialisedProperties : properties)
            .append(", results=").append(results)
            .append(", hasMore=").append(hasMore)
            .append(']');
        return sb.toString();
    }
}
