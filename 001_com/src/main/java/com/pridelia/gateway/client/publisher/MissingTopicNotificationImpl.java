/*
 * Adapts a client API missing topic notification to the framework's interface. Each getter
 * delegates to the wrapped object on every call, and the topic selector is returned as its
 * expression string. toString shows only the topic path, such as topicPath='a/b'.
 */
package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.framework.MissingTopicNotification;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link MissingTopicNotification} which wraps the
 * {@link TopicControl.MissingTopicNotification} object that was supplied
 * by the Client API
 */
@Immutable
public final class MissingTopicNotificationImpl implements MissingTopicNotification {
    /**
     * Assigned once in the constructor and never replaced. No value is cached here.
     */
    private final TopicControl.MissingTopicNotification internalMtn;

    public MissingTopicNotificationImpl(final TopicControl.MissingTopicNotification internalMtn) {
        this.internalMtn = internalMtn;
    }

    @Override
    public Map<String, String> getSessionProperties() {
        return this.internalMtn.getSessionProperties();
    }

    @Override
    public String getTopicPath() {
        return this.internalMtn.getTopicPath();
    }

    @Override
    public String getTopicSelector() {
        return this.internalMtn.getTopicSelector().getExpression();
    }

    @Override
    public String toString() {
        return "topicPath='" + this.getTopicPath() + '\'';
    }
}
