/*
 * Holds the settings of a topic fetch as an immutable object, where each fluent method returns a
 * new instance that copies every field except the one it changes. A final call to fetch turns the
 * fields into a FetchQuery, sends it through the context's service and converts the reply with
 * FetchResultImpl.create. canReadAs checks topic types against a value class, using
 * TIME_SERIES_DATA_TYPE for time series and the context's type-to-data-type mapping otherwise. The
 * order of calls matters: topicTypes after withValues rejects types that cannot be read as the
 * value class, while withValues after topicTypes silently drops them.
 */
package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Topics.FetchRequest}.
 *
 * @param <V>  the type of values.
 */
@Immutable
public final class FetchRequestImpl<V> implements Topics.FetchRequest<V> {

    /**
     * Package-private so FetchResultImpl can decode time series events with the same instance;
     * event values stay as IBytes until they are read as the requested class.
     */
    static final TimeSeriesEventDataType<IBytes> TIME_SERIES_DATA_TYPE =
        new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

    private final FetchContext context;
    private final FetchRange range;
    private final Set<TopicType> topicTypes;
    /**
     * Null means values are not requested, and fetch sends that as a false flag in the query.
     */
    private final Class<? extends V> valueClass;
    private final boolean withProperties;
    /**
     * Positive values select the first results, negative values the last; last(5) stores -5.
     */
    private final int limit;
    /**
     * Never above the context's maximum message size, either by default or after maximumResultSize
     * caps it.
     */
    private final int maximumResultSize;
    private final int deepBranchDepth;
    private final int deepBranchLimit;
    private final boolean withUnpublishedDelayedTopics;
    private final boolean withSizes;

    /**
     * Constructor.
     *
     * @param context - the fetch context
     */
    public FetchRequestImpl(FetchContext context) {
        // Defaults are an unbounded range, ALL_TYPES, no values, no properties, no count or branch
        // limits (Integer.MAX_VALUE), and a result size equal to the context's maximum message
        // size.
        this(
            context,
            FetchRange.UNBOUNDED, ALL_TYPES, null, false,
            Integer.MAX_VALUE,
            context.getMaximumMessageSize(),
            Integer.MAX_VALUE,
            Integer.MAX_VALUE,
            false,
            false);
    }

    /**
     * Constructor.
     *
     * @param context - the fetch context
     * @param range - the range of topic paths
     * @param topicTypes - the topic types to select
     * @param valueClass - the value class, or null if values are not requested
     * @param withProperties - whether to include topic properties
     * @param limit - the number of results; negative to take the last results
     * @param maximumResultSize - the maximum result size
     * @param deepBranchDepth - the depth at which deep branches are limited
     * @param deepBranchLimit - the limit applied to deep branches
     * @param withUnpublishedDelayedTopics - include delayed topics with no published
     *        value
     * @param withSizes - whether to include topic sizes info
     */
    private FetchRequestImpl(
        FetchContext context,
        FetchRange range,
        Set<TopicType> topicTypes,
        Class<? extends V> valueClass,
        boolean withProperties,
        int limit,
        int maximumResultSize,
        int deepBranchDepth,
        int deepBranchLimit,
        boolean withUnpublishedDelayedTopics,
        boolean withSizes) {
        // No checks are made here; each public builder method validates its own argument before
        // calling this constructor.
        this.context = context;
        this.range = range;
        this.topicTypes = topicTypes;
        this.valueClass = valueClass;
        this.withProperties = withProperties;
        this.limit = limit;
        this.maximumResultSize = maximumResultSize;
        this.deepBranchDepth = deepBranchDepth;
        this.deepBranchLimit = deepBranchLimit;
        this.withUnpublishedDelayedTopics = withUnpublishedDelayedTopics;
        this.withSizes = withSizes;
    }

    @Override
    public Topics.FetchRequest<V> from(String topicPath) {
        // Replaces only the start of the range and keeps its current end; a null path throws
        // NullPointerException.
        return new FetchRequestImpl<>(
            context,
            new FetchRange(
                new FetchRange.Limit(Objects.requireNonNull(topicPath, "topicPath is null"), true),
                range.to()),
            topicTypes,
            valueClass,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics,
            withSizes);
    }

    @Override
    public Topics.FetchRequest<V> after(String topicPath) {
        // Same as from except that the start Limit is built with false instead of true.
        return new FetchRequestImpl<>(
            context,
            new FetchRange(
                new FetchRange.Limit(Objects.requireNonNull(topicPath, "topicPath is null"), false),
                range.to()),
            topicTypes,
            valueClass,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics,
            withSizes);
    }

    @Override
    public Topics.FetchRequest<V> to(String topicPath) {
        // Replaces only the end of the range and keeps its current start, with the Limit flag true
        // as in from.
        return new FetchRequestImpl<>(
            context,
            new FetchRange(
                range.from(),
                new FetchRange.Limit(Objects.requireNonNull(topicPath, "topicPath is null"), true)),
            topicTypes,
            valueClass,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics,
            withSizes);
    }

    @Override
    public Topics.FetchRequest<V> before(String topicPath) {
        // Same as to except that the end Limit is built with false.
        return new FetchRequestImpl<>(
            context,
            new FetchRange(
                range.from(),
                new FetchRange.Limit(Objects.requireNonNull(topicPath, "topicPath is null"), false)),
            topicTypes,
            valueClass,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics,
            withSizes);
    }

    @Override
    public Topics.FetchRequest<V> topicTypes(Set<TopicType> types) {
        // A null set throws NullPointerException and an empty one IllegalArgumentException, which
        // also keeps EnumSet.copyOf below from failing on an empty collection.
        if (Objects.requireNonNull(types, "types is null").isEmpty()) {
            throw new IllegalArgumentException("No types specified");
        }
        for (TopicType topicType : types) {
            // Only types in ALL_TYPES are allowed.
            if (!ALL_TYPES.contains(topicType)) {
                throw new IllegalArgumentException("Invalid topic type " + topicType);
            }
            // Time series topics are accepted whatever the value class
            if (valueClass != null &&
                !canReadAs(topicType, valueClass) &&
                (topicType != TopicType.TIME_SERIES)) {
                throw new IllegalArgumentException("Topic type " + topicType + " can not be read as " + valueClass);
            }
        }
        // Copying the caller's set means later changes to that set do not affect this request.
        return new FetchRequestImpl<>(
            context, range, EnumSet.copyOf(types), valueClass, withProperties, limit, maximumResultSize,
            deepBranchDepth, deepBranchLimit, withUnpublishedDelayedTopics, withSizes);
    }

    @Override
    public <T> Topics.FetchRequest<T> withValues(Class<? extends T> classOfT) {
        // Unlike topicTypes, this filters out unreadable types instead of rejecting them, and it
        // applies canReadAs to time series too.
        Set<TopicType> selectedTopicTypes;
        if (classOfT != null) {
            selectedTopicTypes = EnumSet.copyOf(topicTypes);
            for (TopicType topicType : topicTypes) {
                // For example, if three types are selected and only one can be read as classOfT,
                // the new request keeps just that one.
                if (!canReadAs(topicType, classOfT)) {
                    selectedTopicTypes.remove(topicType);
                }
            }
            // Throws only when no type remains; the request is never left with an empty type set.
            if (selectedTopicTypes.isEmpty()) {
                throw new IllegalArgumentException("No selected topic types can be read as " + classOfT);
            }
        } else {
            // Passing null keeps the current types and clears the value class, so later fetches
            // ask for no values.
            selectedTopicTypes = topicTypes;
        }
        return new FetchRequestImpl<>(
            context, range, selectedTopicTypes, classOfT, withProperties, limit, maximumResultSize, deepBranchDepth,
            deepBranchLimit, withUnpublishedDelayedTopics, withSizes);
    }

    /**
     * This method and the other flag methods only set their flag to true; none of them turns it
     * back off.
     */
    @Override
    public Topics.FetchRequest<V> withSizes() {
        return new FetchRequestImpl<>(
            context, range, topicTypes, valueClass, withProperties, limit, maximumResultSize,
            deepBranchDepth, deepBranchLimit, withUnpublishedDelayedTopics, true);
    }

    @Override
    public Topics.FetchRequest<V> withProperties() {
        return new FetchRequestImpl<>(
            context,
            range, topicTypes, valueClass, true, limit, maximumResultSize, deepBranchDepth, deepBranchLimit,
            withUnpublishedDelayedTopics, withSizes);
    }

    @Override
    public Topics.FetchRequest<V> first(int number) {
        // Zero is allowed and stored as-is.
        return new FetchRequestImpl<>(
            context, range, topicTypes, valueClass, withProperties, requireNonNegative(number, "number"),
            maximumResultSize, deepBranchDepth, deepBranchLimit, withUnpublishedDelayedTopics, withSizes);
    }

    @Override
    public Topics.FetchRequest<V> last(int number) {
        // last(3) stores -3; last(0) stores 0, the same value first(0) stores.
        return new FetchRequestImpl<>(
            context, range, topicTypes, valueClass, withProperties, 0 - requireNonNegative(number, "number"),
            maximumResultSize, deepBranchDepth, deepBranchLimit, withUnpublishedDelayedTopics, withSizes);
    }

    @Override
    public Topics.FetchRequest<V> maximumResultSize(int maximum) {
        // The request cannot raise the size above the message limit; with a limit of 1000,
        // maximumResultSize(5000) stores 1000 and maximumResultSize(200) stores 200.
        return new FetchRequestImpl<>(
            context, range, topicTypes, valueClass, withProperties, limit,
                Math.min(context.getMaximumMessageSize(), requireNonNegative(maximum, "maximumSize")),
            deepBranchDepth, deepBranchLimit, withUnpublishedDelayedTopics, withSizes);
    }

    @Override
    public Topics.FetchRequest<V> limitDeepBranches(int branchDepth, int branch) {
        // Depth is validated before the branch limit, so if both are negative the exception names
        // deepBranchDepth.
        return new FetchRequestImpl<>(
            context, range, topicTypes, valueClass, withProperties, limit, maximumResultSize,
            requireNonNegative(branchDepth, "deepBranchDepth"), requireNonNegative(branch, "deepBranchLimit"),
            withUnpublishedDelayedTopics, withSizes);
    }

    @Override
    public Topics.FetchRequest<V> withUnpublishedDelayedTopics() {
        return new FetchRequestImpl<>(
            context, range, topicTypes, valueClass, withProperties, limit, maximumResultSize, deepBranchDepth,
            deepBranchLimit, true, withSizes);
    }

    @Override
    public CompletableFuture<Topics.FetchResult<V>> fetch(TopicSelector topics) {
        // The query carries only whether values are wanted; the value class itself is used later,
        // when the reply is decoded.
        FetchQuery query = new FetchQuery(
            Objects.requireNonNull(topics, "topics is null").getExpression(),
            range,
            topicTypes,
            valueClass != null,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics,
            withSizes);
        // Runs asynchronously; a failed command completes the returned future exceptionally and
        // the conversion step does not run.
        return context.service()
            .sendCommand(query)
            .thenApply(
                r -> FetchResultImpl.create(
                    valueClass,
                    r,
                    context.topicTypeToDataType(),
                    context.getDataTypes()));
    }

    @Override
    public CompletableFuture<Topics.FetchResult<V>> fetch(String topics) {
        // Parses the string with the context's selector parser and delegates; a null string throws
        // before parsing.
        return fetch(context.selectorParser().parse(Objects.requireNonNull(topics, "topics is null")));
    }

    /**
     * For other types, the context's mapping is assumed to hold a data type for the given type.
     */
    private boolean canReadAs(TopicType topicType, Class<?> targetClass) {
        if (topicType == TopicType.TIME_SERIES) {
            return TIME_SERIES_DATA_TYPE.canReadAs(targetClass);
        } else {
            DataType<?> dataType = context.topicTypeToDataType().get(topicType);
            return dataType.canReadAs(targetClass);
        }
    }

    /**
     * Returns its argument so it can be used inline in constructor calls.
     */
    private static int requireNonNegative(int n, String parameter) {
        if (n < 0) {
            throw new IllegalArgumentException(parameter + " must be non-negative");
        }
        return n;
    }
}
