package com.pridelia.gateway.adapter.redis.source;

import io.lettuce.core.pubsub.RedisPubSubAdapter;

/**
 * Pub/sub listener of String keys and values whose methods do nothing; callers override the
 * notifications they need.
 */
public class DefaultRedisPubSubListener extends RedisPubSubAdapter<String, String> {
}
