package com.pridelia.gateway.adapter.redis.source;

import java.io.Closeable;

/**
 * Notifies about redis keyspace events
 */
public interface KeyspaceEventConnector extends Closeable {
    /**
     * Cancel subscription to redis keyspace event channels and close the connection
     */
    @Override
    void close();
}
