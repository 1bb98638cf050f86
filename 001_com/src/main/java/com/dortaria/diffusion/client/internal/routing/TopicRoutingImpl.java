package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import org.picocontainer.Disposable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Manages the relationship between topics and streams. Delivers values to
 * streams.
 * 
 * This class is {@link ThreadSafe}.
 * 
 * This class is <b>not</b> {@link InboundThreadOnly}. There are fields that
 * are - these are strictly marked. All other fields and methods can be safely
 * called from any thread.
 */
@ThreadSafe
public class TopicRoutingImpl implements TopicRouting, Disposable {

    private static final Logger LOG = I18nLogger.getLogger(TopicRoutingImpl.class);


    /**
     * The initial capacity of the hash maps.
     */
    protected static final int INITIAL_CAPACITY = Integer.getInteger("diffusion.topic_routing.initial_capacity", 1024);

    /** Reference to the interned specifications */
    private final InternedTopicSpecifications internedSpecifications;

    /** The data types used to convert values */
    private final DataTypes dataTypes;

    /** Maps topic types to their data types */
    private final TopicTypeToDataType topicTypeToDataType;

    /** The thread pool that will handle all incoming events of interest */
    private final ExecutionPool inboundThreadPool;

    /** We will keep track of all topics we end up subscribed to */
    @InboundThreadOnly
    private final Map<Integer, TopicCacheEntry> byId = new HashMap<>(INITIAL_CAPACITY, 0.75f);

    /** Streams that will be added to each subscription that matches the selector */
    @InboundThreadOnly
    private final Map<TopicSelector, ImmutableSet<StreamProxy>> streamProxies = new HashMap<>();

    /** Shares equal sets of stream proxies */
    private final InternSet<ImmutableSet<StreamProxy>> internedStreamProxies = new WeakInternSet<>();

    /** Streams that will be added to each subscription that doesn't match another stream */
    @InboundThreadOnly
    private ImmutableSet<StreamProxy> fallbackProxies = ImmutableSet.empty();

    /** Temporary holder for matching stream proxies */
    @InboundThreadOnly
    private final Set<StreamProxy> temporaryHashSet = new HashSet<>();

    /** Indicates value caching is disabled. */
    private volatile boolean cacheDisabled =
        Boolean.getBoolean("diffusion.disabletopicvaluecache");

    /** Set to true on closing */
    private volatile boolean closed = false;

    /**
     * Constructor.
     */
    public TopicRoutingImpl(
        DataTypes dataTypes,
        TopicTypeToDataType topicTypeToDataType,
        CommonThreadPools threadPools,
        InternedTopicSpecifications internedSpecifications) {
        
        this.dataTypes = dataTypes;
        this.topicTypeToDataType = topicTypeToDataType;
        this.internedSpecifications = internedSpecifications;
        this.inboundThreadPool = threadPools.getDefaultInboundThreadPool();
    }

    @Override
    public void wireSesssionServices(MutableServiceRegistry localServices, ServiceLocator remoteServices) {
        // nothing to do
    }

    /**
     * React to a new subscription.
     * <P>
     * Firstly, when a subscription occurs, we create a new cache entry for it.
     * Then when a value or delta is received, we look up the cache by topic ID
     * and apply the value/delta to the proxies attached to that cache entry.
     * 
     * @param topicId           The identifier of the topic
     * @param topicPath         The topic path of the topic
     * @param specification     The specification of the topic
     */
    @Override
    @InboundThreadOnly
    public final void notifySubscription(
        int topicId,
        String topicPath,
        TopicSpecification specification) {

        /*
         * Intern the topic specification so that equal specifications share
         * one instance.
         */
        final TopicSpecification interned = internedSpecifications.intern(specification);

        /*
         * Get the set of all streams that match this topic path.
         */
        final ImmutableSet<StreamProxy> proxies = streamsForTopicPath(topicPath);

        /*
         * Create a cache entry for this subscription. The proxies that match
         * this selector become the proxies associated with the entry.
         * When the entry is subsequently notified of values, deltas and so
         * on, the complexity of topic matching is already taken care of.
         */
        final TopicCacheEntry entry;
        // The entry type fixes how values are converted. Without caching, or for an unknown topic
        // type, raw bytes are passed on. Time series topics convert using their event value type.
        // Other topics use the data type mapped from the topic type.
        TopicType type = interned.getType();
        if (cacheDisabled || type == TopicType.UNKNOWN_TOPIC_TYPE) {
            entry = new NoConversionTopicCacheEntry(
                topicPath, interned, proxies);
        } else if (type == TopicType.TIME_SERIES) {
            // The event value type comes from a specification property named by this key and is
            // looked up by name.
            String eventValueTypeName = interned.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE");
            DataType<?> eventValueType = dataTypes.getByName(eventValueTypeName);
            entry = new TimeSeriesTopicCacheEntry<>(
                topicPath, interned, eventValueType, proxies);
        } else {
            entry = new DataTypeTopicCacheEntry<>(
                topicPath, interned, topicTypeToDataType.get(type), proxies);
        }

        /*
         * Add the entry to the cache map. If there is no existing entry for
         * ID then this must not return an entry.
         */
        TopicCacheEntry existing = putCached(topicId, entry);
        if (existing != null) {
            // An existing entry for the same topic id would be orphaned, so
            // fail rather than continue in an inconsistent state.
            throw new IllegalStateException("Existing entry " + existing + " found for id " + topicId + " when adding " + entry);
        }
        // Notification happens only after the entry is in the map. The fallback set is passed but
        // is used only if no selector matched the path.
        entry.notifyInitialStreamsOfSubscription(fallbackProxies);
    }

    /**
     * Notify any streams that no value will be arriving and remove all
     * listed cache entries.
     */
    @Override
    public final void notifyUnsubscriptionOfAllTopics() {
        // This runs later on the inbound pool and does nothing once the router is closed. Every
        // entry is notified with SUBSCRIPTION_REFRESH before the map is cleared.
        runIfNotClosed(() -> {
            for (TopicCacheEntry value : byId.values()) {
                notifyStreamsOfUnsubscription(
                    value, Topics.UnsubscribeReason.SUBSCRIPTION_REFRESH);
            }
            byId.clear();
        });
    }

    /**
     * Receive a value. We must distribute it to all streams listening to this
     * topic.
     * 
     * @param session            The session
     * @param topicId            The ID of the topic subscribed to
     * @param data               The actual data received
     */
    @Override
    @InboundThreadOnly
    public final void notifyValue(
        InternalSession session,
        int topicId,
        IBytes data) {
        
        // After dispose, values are dropped silently rather than treated as data loss.
        if (closed) {
            return;
        }
        TopicCacheEntry ce = getCached(topicId);
        if (ce == null) {
            // Unknown topic: report data loss and close the session.
            String data_loss = "Data loss on topic with ID " + topicId + " : session closing";
            session.getErrorHandler().notifyError(new SessionErrorImpl(data_loss, null));
            session.close();
            return;
        }
        // The current fallback set is passed on every call because fallback streams are not stored
        // in the entry.
        ce.handleValue(dataTypes, data, fallbackProxies);
    }

    /**
     * @param topicId the ID of the topic
     * @return the cache entry or null if not found
     */
    @InboundThreadOnly
    protected final TopicCacheEntry getCached(int topicId) {
        return byId.get(topicId);
    }

    /**
     * @param id the ID of the topic to add to the cache
     * @param entry the entry
     * @return the old entry
     */
    @InboundThreadOnly
    protected TopicCacheEntry putCached(int id, TopicCacheEntry entry) {
        return byId.put(id, entry);
    }

    /**
     * @param id the ID of the topic to remove from the cache
     * @return the entry removed
     */
    @InboundThreadOnly
    protected TopicCacheEntry removeCached(int id) {
        return byId.remove(id);
    }

    /**
     * Receive a delta. We must distribute it to all streams listening to this
     * topic.
     * 
     * @param session            The session
     * @param topicId            The ID of the topic subscribed to
     * @param data               The actual delta received
     */
    @Override
    @InboundThreadOnly
    public final void notifyDelta(
        InternalSession session,
        int topicId,
        IBytes data) {

        // This behaves like notifyValue: it drops data silently once closed and closes the session
        // for an unknown ID.
        if (closed) {
            return;
        }
        TopicCacheEntry ce = getCached(topicId);
        if (ce == null) {
            // Unknown topic: report data loss and close the session.
            String data_loss = "Data loss on topic with ID " + topicId + " - possibly due to reconnection : session closing";
            session.getErrorHandler().notifyError(new SessionErrorImpl(data_loss, null));
            session.close();
            return;
        }
        handleDelta(data, ce);
    }

    /**
     * React to a delta.
     * 
     * @param data               The delta itself.
     * @param ce                 The cache entry.
     */
    private void handleDelta(IBytes data, TopicCacheEntry ce) {
        ce.handleDelta(dataTypes, data, fallbackProxies);
    }

    /**
     * React to an unsubscription.
     * 
     * <P>
     * Streams are notified that their topic has been unsubscribed if the
     * subscription exists when this method is called.
     * 
     * @param topicId            The afflicted topic ID
     * @param reason             The reason
     */
    @Override
    @InboundThreadOnly
    public final void notifyUnsubscription(
        int topicId,
        Topics.UnsubscribeReason reason) {

        // The entry is removed before streams are notified. An unknown or repeated ID is ignored,
        // so streams hear of each unsubscription only once.
        final TopicCacheEntry entry = removeCached(topicId);
        if (entry != null) {
            notifyStreamsOfUnsubscription(entry, reason);
        }
    }

    /**
     * Notify the streams of a removed cache entry that their topic has been
     * unsubscribed.
     * 
     * @param removed            The removed cache entry
     * @param reason             The reason
     */
    private void notifyStreamsOfUnsubscription(
        TopicCacheEntry removed,
        Topics.UnsubscribeReason reason) {
        removed.notifyStreamsOfUnsubscription(reason, fallbackProxies);
    }

    /**
     * Register a new ValueStream with the client. It will be registered with
     * any and all topics matched by the selector.
     * <P>
     * Once registered, a {@link Topics.ValueStream} will receive callbacks for all
     * topics matched by the filter, until explicitly removed.
     * 
     * @param filter          The filter that will be associated with this stream.
     * @param valueClass      The value class
     * @param stream          The stream itself.
     */
    @Override
    public final <V> void addStream(
        TopicSelector filter,
        Class<? extends V> valueClass,
        Topics.ValueStream<V> stream) {
        // The proxy factory runs inside the queued task, so no proxy is created if the router is
        // closed.
        addStreamProxy(filter, () -> new ValueStreamProxy<>(valueClass, stream));
    }

    /**
     * Register a new topic stream with the client.
     * <P>
     * Once registered, the stream will receive callbacks for the topics
     * selected by the filter, until removed explicitly.
     * 
     * @param filter                     The filter to select topics to associate
     *        with this stream
     * @param stream                     The stream to be registered
     */
    @Override
    public final void addStream(
        TopicSelector filter,
        InternalTopics.TopicStream stream) {
        
        addStreamProxy(filter, () -> new TopicStreamProxy(stream));
    }

    private void addStreamProxy(TopicSelector filter, Supplier<StreamProxy> proxyFactory) {
        runIfNotClosed(
            () -> {
                // A new proxy is created on every call. The duplicate check below depends on the
                // set returning the same instance when it already holds an equal proxy.
                final ImmutableSet<StreamProxy> current = streamProxies.get(filter);
                final StreamProxy streamProxy = proxyFactory.get();
                final ImmutableSet<StreamProxy> updatedStreams;
                if (current == null) {
                    updatedStreams = ImmutableSet.of(streamProxy);
                } else {
                    updatedStreams = current.with(streamProxy);
                    if (updatedStreams == current) {
                        // No further work - stream must have been added twice
                        return;
                    }
                }

                streamProxies.put(
                    filter,
                    internedStreamProxies.intern(updatedStreams));
                
                // Topics already subscribed get the stream here. Later subscriptions pick it up
                // through streamsForTopicPath.
                for (TopicCacheEntry entry : byId.values()) {
                    if (filter.selects(entry.getTopicPath())) {
                        entry.addStream(dataTypes, streamProxy, fallbackProxies, internedStreamProxies);
                    }
                }
            });
    }

    /**
     * Register a new fallback ValueStream with the client. It receives
     * callbacks for topics that have no other matching stream, until
     * explicitly removed.
     * 
     * @param valueClass      The value class
     * @param stream          The stream itself.
     */
    @Override
    public final <V> void addFallbackStream(
            Class<? extends V> valueClass,
            Topics.ValueStream<V> stream) {
        addFallbackStreamProxy(() -> new ValueStreamProxy<>(valueClass, stream));
    }

    /**
     * Fallback streams are kept in one set outside the entries. Each entry decides for itself
     * whether it is in fallback mode.
     */
    private void addFallbackStreamProxy(Supplier<StreamProxy> proxyFactory) {
        runIfNotClosed(
            () -> {
                final ImmutableSet<StreamProxy> current = fallbackProxies;
                final StreamProxy streamProxy = proxyFactory.get();
                final ImmutableSet<StreamProxy> updatedStreams = current.with(streamProxy);
                if (updatedStreams == current) {
                    // No further work - stream must have been added twice
                    return;
                }

                // The field must be updated before entries are notified, because entries read
                // fallback state only from the arguments they are passed.
                fallbackProxies = updatedStreams;
                
                for (TopicCacheEntry entry : byId.values()) {
                    entry.notifyFallbackSubscription(dataTypes, streamProxy);
                }
            });
    }

    /**
     * Register a new TimeSeries ValueStream with the client. It will be registered with
     * any and all topics matched by the selector.
     * <P>
     * Once registered, the stream will receive callbacks for all
     * topics matched by the filter, until explicitly removed.
     * 
     * @param filter            The filter to select topics to associate with this TimeSeries ValueStream.
     * @param eventValueClass   The value class
     * @param stream            The stream itself.
     */
    @Override
    public final <V> void addTimeSeriesStream(
            TopicSelector filter,
            Class<? extends V> eventValueClass,
            Topics.ValueStream<TimeSeries.Event<V>> stream) {
        addStreamProxy(filter, () -> new TimeSeriesEventStreamProxy<>(eventValueClass, stream));
    }

    /**
     * Remove a subscription callback.
     * 
     * @param stream the stream to remove
     */
    @Override
    public final void removeStream(final Stream stream) {
        // Proxies are matched by the stream they wrap. A stream registered under several selectors
        // is therefore removed from all of them.
        Predicate<StreamProxy> isProxyForStream =
            streamProxy -> streamProxy.getStream().equals(stream);

        runIfNotClosed(
            () -> {
                // The stream is removed from the fallback set first and then from the selector
                // sets. onClose is called at most once, however many places held it.
                boolean found = removeFallbackStreamProxy(isProxyForStream);

                if (removeStreamProxy(isProxyForStream)) {
                    found = true;
                    
                    // Entries are revisited only when some selector set changed. A stream that was
                    // only a fallback stream needs no entry updates.
                    for (TopicCacheEntry entry : byId.values()) {
                        entry.removeStream(
                                dataTypes,
                                isProxyForStream,
                                fallbackProxies,
                                internedStreamProxies);
                    }
                }

                if (found) {
                    try {
                        // This calls the client's stream code.
                        stream.onClose();
                    }
                    catch (Exception ex) {
                        // We are calling into the client's code. Catch
                        // or they may kill off this thread
                        LOG.error("TOPICS_STREAM_EXCEPTION", stream, ex);
                    }
                }
            });
    }

    /**
     * Only the first matching proxy is removed. The field is reassigned only when the set changed.
     */
    @InboundThreadOnly
    private boolean removeFallbackStreamProxy(Predicate<StreamProxy> isProxyForStream) {
        final ImmutableSet<StreamProxy> current = fallbackProxies;
        final ImmutableSet<StreamProxy> updatedFallbackProxies = fallbackProxies.withoutFirst(isProxyForStream);
        if (updatedFallbackProxies != current) {
            fallbackProxies = updatedFallbackProxies;
            return true;
        }
        return false;
    }

    @InboundThreadOnly
    private boolean removeStreamProxy(Predicate<StreamProxy> isProxyForStream) {
        boolean found = false;

        // Each selector's set loses every matching proxy. A set left empty is removed from the
        // map, so selectors with no streams are never matched.
        for (Iterator<Map.Entry<TopicSelector, ImmutableSet<StreamProxy>>> streamProxyEntryIterator =
            streamProxies.entrySet().iterator(); streamProxyEntryIterator.hasNext();) {

            Map.Entry<TopicSelector, ImmutableSet<StreamProxy>> streamProxyEntry =
                streamProxyEntryIterator.next();
            ImmutableSet<StreamProxy> existingProxies = streamProxyEntry.getValue();
            ImmutableSet<StreamProxy> updatedProxies = existingProxies.without(isProxyForStream);

            if (updatedProxies.isEmpty()) {
                streamProxyEntryIterator.remove();
                found = true;
            } else if (updatedProxies != existingProxies) {
                streamProxyEntry.setValue(internedStreamProxies.intern(updatedProxies));
                found = true;
            }
        }
        return found;
    }

    /**
     * Return a collection of streams that match this topic path.
     * 
     * @param topicPath                The path of the topic
     * @return A collection of matches.
     */
    @InboundThreadOnly
    private ImmutableSet<StreamProxy> streamsForTopicPath(String topicPath) {
        // The reused hash set removes duplicates when one stream sits under several matching
        // selectors. It is cleared before returning, and sharing it works only because every
        // caller is on the inbound thread.
        final Map<TopicSelector, ImmutableSet<StreamProxy>> current = streamProxies;

        if (current.isEmpty()) {
            // With no selectors registered, this returns the empty set and never touches the
            // scratch set.
            return ImmutableSet.empty();
        } else {
            final Set<StreamProxy> proxies = temporaryHashSet;
            for (Map.Entry<TopicSelector, ImmutableSet<StreamProxy>> entry : current.entrySet()) {
                if (entry.getKey().selects(topicPath)) {
                    proxies.addAll(entry.getValue());
                }
            }
            final ImmutableSet<StreamProxy> result = ImmutableSet.from(proxies);
            proxies.clear();
            return internedStreamProxies.intern(result);
        }
    }

    /**
     * Disable value caching for topics.
     */
    @Override
    public final void disableValueCaching() {
        // The flag is read only when an entry is created. Topics already subscribed keep the entry
        // type they were given.
        cacheDisabled = true;
    }

    /**
     * @see Disposable#dispose()
     */
    @Override
    public final void dispose() {
        // Closed is set inside the task, so any task queued behind this one sees it and does
        // nothing.
        runIfNotClosed(
            () -> {
                closed = true;
                byId.clear();

                /*
                 * Notify all proxies of the error.
                 */
                final Set<StreamProxy> temp = temporaryHashSet;
                temp.addAll(fallbackProxies);
                for (ImmutableSet<StreamProxy> values : streamProxies.values()) {
                    temp.addAll(values);
                }
                for (StreamProxy proxy : temp) {
                    proxy.onError(ErrorReason.SESSION_CLOSED);
                }
                temp.clear();
                streamProxies.clear();
                fallbackProxies = ImmutableSet.empty();
            });
    }

    /**
     * The outer check stops new work being queued after close. The inner check skips tasks that
     * were queued before dispose ran but run after it.
     */
    private void runIfNotClosed(Runnable runnable) {
        if (!closed) {
            inboundThreadPool.execute(this, () -> {
                if (!closed) {
                    runnable.run();
                }
            });
        }
    }
}
