package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import org.slf4j.Logger;

/**
 * Base class for a stream proxy.
 *
 */
@InboundThreadOnly
abstract class StreamProxyImpl
    implements StreamProxy {

    private static final Logger LOG = I18nLogger.getLogger(StreamProxyImpl.class);
    /**
     * Set by onError and never reset. After an error, the stream receives no further subscription,
     * unsubscription or error callbacks.
     */
    private boolean closed;

    /**
     * Constructor.
     */
    protected StreamProxyImpl() {
        this.closed = false;
    }

    @Override
    public final void onSubscription(String topicPath, TopicSpecification topicSpecification) {
        if (!closed) {
            // Exceptions from the stream are logged and not rethrown, so a faulty stream cannot
            // break dispatch to the others.
            try {
                getStream().onSubscription(topicPath, topicSpecification);
            } catch (Exception ex) {
                logStreamException(ex);
            }
        }
    }

    @Override
    public final void onUnsubscription(
        String topicPath,
        TopicSpecification topicSpecification,
        Topics.UnsubscribeReason reason) {

        if (!closed) {
            try {
                getStream().onUnsubscription(topicPath, topicSpecification, reason);
            } catch (Exception ex) {
                logStreamException(ex);
            }
        }
    }

    /**
     * Obtains the value of the closed flag.
     *
     * @return the value of the closed flag
     */
    protected final boolean isClosed() {
        return closed;
    }

    @Override
    public final void onError(ErrorReason errorReason) {
        if (!closed) {
            // Set before calling the stream, so a re-entrant or later onError is ignored. At most
            // one error reaches the stream.
            closed = true;
            final Topics.SubscriberStream stream = getStream();
            try {
                stream.onError(errorReason);
            } catch (Exception e) {
                logStreamException(e);
            }
        }
    }

    /**
     * Log exceptions thrown by stream.
     *
     * @param ex The exception thrown by stream.
     */
    protected final void logStreamException(Exception ex) {
        final Topics.SubscriberStream stream = getStream();
        LOG.error("TOPICS_STREAM_EXCEPTION", stream, ex);
    }

    /**
     * We use the stream itself for equality and hashCode. But we use the class as well to allow the same stream
     * to subscribe with unrelated {@link StreamProxyImpl} types
     *
     */
    @Override
    public final int hashCode() {
        // Mixing in the class keeps hashCode consistent with equals. The same stream wrapped in
        // two proxy types gives two distinct entries.
        return getStream().hashCode() * 17 + getClass().hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // An exact class match rather than instanceof, so proxies of different types never compare
        // equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final StreamProxyImpl other = (StreamProxyImpl) o;
        return getStream().equals(other.getStream());
    }

    @Override
    public final String toString() {
        return new StringBuilder(32)
            .append(getClass().getSimpleName())
            .append('[')
            .append(getStream())
            .append(']')
            .toString();
    }
}
