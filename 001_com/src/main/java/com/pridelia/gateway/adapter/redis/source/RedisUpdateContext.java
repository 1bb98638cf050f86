/*
 * Carries one topic update made from Redis: the topic path, its topic properties and the Redis key
 * the value came from. The interface adds the key to what UpdateContext exposes, and the nested
 * implementation holds the three values in final fields and only returns them.
 */
package com.pridelia.gateway.adapter.redis.source;

import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.UpdateContext;

public interface RedisUpdateContext extends UpdateContext {
    String getRedisKey();
    final class RedisUpdateContextImpl implements RedisUpdateContext {
        private final String diffusionTopic;
        private final TopicProperties topicProperties;
        private final String redisKey;

        RedisUpdateContextImpl(
            String diffusionTopic,
            TopicProperties topicProperties,
            String redisKey) {
            this.diffusionTopic = diffusionTopic;
            this.topicProperties = topicProperties;
            this.redisKey = redisKey;
        }

        @Override public String getDiffusionTopic() { return this.diffusionTopic; }

        @Override public TopicProperties getTopicProperties() { return this.topicProperties; }

        @Override public String getRedisKey() { return this.redisKey; }
    }
}
