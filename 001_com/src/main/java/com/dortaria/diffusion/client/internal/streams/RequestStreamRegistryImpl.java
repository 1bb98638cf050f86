/*
 * Keeps at most one request stream per path in a concurrent map, together with the request and
 * response classes it was registered with. Adding to a path that already has a stream, removing a
 * path and discarding all paths each take the old entry out of the map first. Only then do they
 * call that entry's onClose and return its stream to the caller.
 */
package com.dortaria.diffusion.client.internal.streams;

import com.dortaria.diffusion.client.features.Messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RequestStreamRegistry} keyed by path. Replaced and removed streams are closed.
 */
@ThreadSafe
public final class RequestStreamRegistryImpl implements RequestStreamRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(RequestStreamRegistryImpl.class);

    /**
     * Values are EntryImpl, so get can return them directly as Entry. Concurrent access relies on
     * the map alone, with no further locking.
     */
    private final Map<String, EntryImpl<?, ?>> streams = new ConcurrentHashMap<>();

    @Override
    public <T, R> Messaging.RequestStream<?, ?> add(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        Messaging.RequestStream<T, R> stream) {
        // put swaps entries atomically, so when two callers add to the same path, the later one
        // receives the earlier entry as old and closes it.
        final EntryImpl<?, ?> old = streams.put(path, new EntryImpl<>(requestType, responseType, stream));
        return old == null ? null : close(old);
    }

    @Override
    public Messaging.RequestStream<?, ?> remove(String path) {
        final EntryImpl<?, ?> old = streams.remove(path);
        return old == null ? null : close(old);
    }

    @Override
    public Entry<?, ?> get(String path) {
        return streams.get(path);
    }

    @Override
    public void discardAll() {
        // The keys are copied first and each path then goes through remove, so every stream
        // present at the copy is closed. Paths added while the loop runs stay registered.
        final List<String> paths = new ArrayList<>(streams.keySet());
        for (String path : paths) {
            remove(path);
        }
    }

    private static Messaging.RequestStream<?, ?> close(EntryImpl<?, ?> entry) {
        try {
            // A failing onClose is logged rather than thrown, so add or remove still return the
            // old stream even though their map change has already happened.
            entry.getStream().onClose();
        }
        catch (RuntimeException e) {
            LOG.warn("Request stream {} failed on close", entry.getStream(), e);
        }
        return entry.getStream();
    }

    /**
     * A registered stream.
     */
    private static final class EntryImpl<T, R> implements Entry<T, R> {
        private final Class<? extends T> requestType;
        private final Class<? super R> responseType;
        private final Messaging.RequestStream<T, R> stream;

        EntryImpl(Class<? extends T> requestType, Class<? super R> responseType, Messaging.RequestStream<T, R> stream) {
            this.requestType = requestType;
            this.responseType = responseType;
            this.stream = stream;
        }

        @Override
        public Class<? extends T> getRequestType() {
            return requestType;
        }

        @Override
        public Class<? super R> getResponseType() {
            return responseType;
        }

        @Override
        public Messaging.RequestStream<T, R> getStream() {
            return stream;
        }
    }
}
