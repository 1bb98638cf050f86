package com.pridelia.gateway.framework;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Gives the framework the {@link MeterRegistry} an application records metrics in, and provides
 * helpers for the tags of gateway meters.
 */
@FunctionalInterface
public interface GatewayMeterRegistry {

    /**
     * The key of the tag naming the service a meter belongs to.
     */
    String TAG_KEY_SERVICE = "service";

    /**
     * The key of the tag naming the exception a failure meter counts.
     */
    String TAG_KEY_EXCEPTION = "exception";

    /**
     * Returns the meter registry.
     *
     * @return the meter registry, or null if metrics are not supported
     */
    MeterRegistry getMeterRegistry();

    /**
     * Returns a new, mutable tag list holding the service name tag.
     *
     * @param serviceName the service name
     * @return the tag list
     */
    static List<Tag> getServiceNameTag(String serviceName) {
        // Sized beyond the one service tag so callers can append a few more, such as the exception
        // tag, without the list growing.
        final List<Tag> tags = new ArrayList<>(4);
        tags.add(Tag.of(TAG_KEY_SERVICE, serviceName));
        return tags;
    }

    /**
     * Returns a new, mutable tag list holding the given tags followed by one more.
     *
     * @param tags the tags to copy; not changed
     * @param key the key of the added tag
     * @param value the value of the added tag
     * @return the tag list
     */
    static List<Tag> appendTags(List<Tag> tags, String key, String value) {
        // Room for the copied tags, the added one and one spare, so a further append to the result
        // does not grow it.
        final List<Tag> result = new ArrayList<>(tags.size() + 2);
        result.addAll(tags);
        result.add(Tag.of(key, value));
        return result;
    }

    /**
     * Returns a new, mutable tag list holding the given tags followed by an exception tag whose
     * value is the simple class name of the exception, or "None" if it is null. A
     * {@link CompletionException} or {@link ExecutionException} with a cause is named by its
     * cause.
     *
     * @param tags the tags to copy; not changed
     * @param ex the exception
     * @return the tag list
     */
    static List<Tag> createTagsWithException(List<Tag> tags, Throwable ex) {
        Throwable cause = ex;
        // Unwraps nested wrappers in turn. For example, a CompletionException around an
        // ExecutionException around an IOException is tagged IOException. A wrapper with no cause
        // is tagged by its own name. A null ex fails both instanceof tests and skips the loop.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
            && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // Only reached when ex itself is null, because the loop never steps onto a null cause.
        if (cause == null) {
            return appendTags(tags, TAG_KEY_EXCEPTION, "None");
        }
        final String simpleName = cause.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full class name is used for them.
        return appendTags(tags, TAG_KEY_EXCEPTION,
            simpleName.isEmpty() ? cause.getClass().getName() : simpleName);
    }
}
