/*
 * Immutable value for one update received from a subscribed topic, holding its path, value and
 * topic properties. Path and value are exposed through the Update interface. Topic properties are
 * only visible inside this package, where the queue publisher passes them to the sink handler
 * together with the value.
 */
package com.pridelia.gateway.services.sink;

import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.services.Update;

import net.jcip.annotations.Immutable;

/**
 * Update from a Diffusion subscribed topic.
 */
@Immutable
public final class SinkUpdate implements Update {
    private final String path;
    private final Object value;
    private final TopicProperties topicProperties;

    /* package */ SinkUpdate(String path,
                             Object value,
                             TopicProperties topicProperties) {
        this.path = path;
        this.value = value;
        this.topicProperties = topicProperties;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /* package */ TopicProperties getTopicProperties() {
        return topicProperties;
    }

    @Override
    public String toString() {
        return "SinkUpdate{" +
            "path='" + path + '\'' +
            ", value=" + value +
            '\'' +
            ", properties=" + topicProperties +
            '}';
    }
}
