package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * A request for metric samples.
 */
@Immutable
public final class SerializableMetricsRequest {

    /**
     * The metric names.
     */
    private final Set<String> filters;

    /**
     * An optional pattern filter for the request.
     */
    private final Pattern patternFilter;

    /**
     * The server of interest. Only available for named server requests.
     */
    private final String server;

    /**
     * Decides whether server means anything. Only NAMED_SERVER makes getServer return it.
     */
    private final RequestType requestType;

    /**
     * Constructor.
     *
     * @param filters     the metric collector names
     * @param patternFilter an optional regular expression filter
     * @param server      the server of interest
     * @param requestType the type of this request
     */
    public SerializableMetricsRequest(
        Set<String> filters,
        Pattern patternFilter,
        String server,
        RequestType requestType
    ) {
        // Copied, so later changes to the caller's set do not alter this immutable request. A null
        // set throws NullPointerException.
        this.filters = new HashSet<>(filters);
        this.patternFilter = patternFilter;
        this.server = server;
        this.requestType = requestType;
    }

    /**
     * @return the filters applied to this request
     */
    public Set<String> getFilters() {
        // A read-only view of the internal copy, so callers cannot change the request.
        return Collections.unmodifiableSet(filters);
    }

    /**
     * @return the pattern filter (or {@code null} if no pattern filter
     * should be applied)
     */
    public Pattern getPatternFilter() {
        return patternFilter;
    }

    /**
     * @return the ID of the server this request is targeting
     * @throws IllegalStateException if the request type is not
     * {@link RequestType#NAMED_SERVER}
     */
    public String getServer() {
        // For other request types the stored server may be null, so it is never exposed.
        if (requestType != RequestType.NAMED_SERVER) {
            throw new IllegalStateException("Server is only available for named server requests");
        }

        return server;
    }

    /**
     * @return the type of this request
     */
    public RequestType requestType() {
        return requestType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SerializableMetricsRequest that = (SerializableMetricsRequest) o;
        // Pattern does not override equals, so patterns are compared by their source text. Compile
        // flags play no part, and they are not serialised either.
        final String thisPattern = patternFilter == null ? null : patternFilter.pattern();
        final String thatPattern = that.patternFilter == null ? null : that.patternFilter.pattern();
        return Objects.equals(filters, that.filters) &&
            Objects.equals(thisPattern, thatPattern) &&
            Objects.equals(server, that.server) &&
            requestType == that.requestType;
    }

    @Override
    public int hashCode() {
        // Hashes the pattern's source text, as equals compares it, so equal requests hash alike.
        return Objects.hash(
            filters,
            patternFilter == null ? null : patternFilter.pattern(),
            server,
            requestType
        );
    }

    @Override
    public String toString() {
        return "MetricsRequest [filters=" +
            filters +
            ", patternFilter=" +
            patternFilter +
            ", server=" +
            server +
            ", currentServer=" +
            requestType +
            "]";
    }

    /**
     * Type of metrics request.
     */
    public enum RequestType {
        /**
         * Wire values are fixed by the converter below (0, 1, 2), not by declaration order.
         * Reordering constants is harmless, but changing a mapping breaks existing peers.
         */
        CURRENT_SERVER,
        ALL_SERVERS,
        NAMED_SERVER;

        /**
         * Converter to/from wire values.
         */
        private static final EnumConverter<RequestType> CONVERTER =
            new EnumConverter.Builder<>(RequestType.class)
                .bimap(0, CURRENT_SERVER)
                .bimap(1, ALL_SERVERS)
                .bimap(2, NAMED_SERVER)
                .build();

        /**
         * Convert a byte value to a RequestType.
         *
         * @param b a byte value.
         * @return corresponding RequestType
         */
        static RequestType fromByte(byte b) {
            return CONVERTER.fromByte(b);
        }

        /**
         * Convert this RequestType to a byte value.
         *
         * @return corresponding wire value for this RequestType.
         */
        byte toByte() {
            // The byte written on the wire for this type, from the converter mapping.
            return CONVERTER.toByte(this);
        }
    }

}
