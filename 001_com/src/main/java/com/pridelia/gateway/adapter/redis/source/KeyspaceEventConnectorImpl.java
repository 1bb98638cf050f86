/*
 * Subscribes a pub/sub connection to the keyspace notification channels of one database and feeds
 * each parsed notification into a blocking queue for a consumer thread. connect opens the
 * connection and runs listen before returning. listen turns on server notifications, registers the
 * listener, and only then pattern-subscribes, so no message can arrive before a listener exists.
 * close unsubscribes the same pattern and closes the connection under the object's lock.
 */
package com.pridelia.gateway.adapter.redis.source;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;

import io.lettuce.core.RedisClient;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.lettuce.core.pubsub.api.sync.RedisPubSubCommands;

import java.text.ParseException;
import java.util.concurrent.BlockingQueue;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifies about redis keyspace events
 */
@ThreadSafe
final class KeyspaceEventConnectorImpl implements AutoCloseable, KeyspaceEventConnector {
    private static final Logger LOG = LoggerFactory.getLogger(KeyspaceEventConnectorImpl.class);
    private static final String OK = "OK";
    /**
     * database and pattern are kept so that close can rebuild the exact pattern that listen
     * subscribed to.
     */
    private final int database;
    private final StatefulRedisPubSubConnection<String, String> pubSubConnection;
    private final BlockingQueue<KeyspaceEvent> workQueue;
    private final String pattern;

    private KeyspaceEventConnectorImpl(
        final StatefulRedisPubSubConnection<String, String> pubSubConnection,
        final int database,
        final BlockingQueue<KeyspaceEvent> workQueue,
        final String pattern) {

        this.pubSubConnection = pubSubConnection;
        this.database = database;
        this.workQueue = workQueue;
        this.pattern = pattern;
    }

    /**
     * Makes connection to Redis
     *
     * @param client     A RedisClient instance
     * @param database   The redis database number
     * @param eventQueue Queue where keyspace events are posted
     * @param pattern    subscription channel pattern
     * @return KeyspaceEventConnectorImpl
     */

    public static KeyspaceEventConnectorImpl connect(
        final RedisClient client,
        final int database,
        final BlockingQueue<KeyspaceEvent> eventQueue,
        final String pattern) {

        final StatefulRedisPubSubConnection<String, String> pubSubConnection = client.connectPubSub();
        final KeyspaceEventConnectorImpl result =
            new KeyspaceEventConnectorImpl(pubSubConnection, database, eventQueue, pattern);
        result.listen();
        return result;
    }

    @Override
    public synchronized void close() {
        // After the first close the connection is no longer open, so repeated calls skip the
        // unsubscribe and close.
        if (pubSubConnection.isOpen()) {
            pubSubConnection.sync().punsubscribe(makeChannelPattern(database, pattern));
            pubSubConnection.close();
        }
    }

    private void listen() {
        final RedisPubSubCommands<String, String> syncCommands = pubSubConnection.sync();

        // "KA" asks Redis for __keyspace@ channel events (K) of all event classes (A). It is a
        // server-wide setting, and any reply other than "OK" aborts connect.
        final String response = syncCommands.configSet("notify-keyspace-events", "KA");

        if (!response.equals(OK)) {
            throw new IllegalStateException("Cannot listen to keyspace events: " + response);
        }

        // The listener is attached before psubscribe so that the first notifications are not
        // missed.
        pubSubConnection.addListener(new DefaultRedisPubSubListener() {
            @Override
            public void message(final String subscriptionPattern, final String channel, final String commandOrOperation) {
                try {
                    // The channel supplies the database and key, and the payload supplies the
                    // event name.
                    final KeyspaceEvent ev = KeyspaceEvent.parse(channel, commandOrOperation);
                    LOG.debug("eventQueue.put({})", ev);
                    // put blocks while the queue is full, so this callback waits for the consumer
                    // rather than dropping events.
                    workQueue.put(ev);
                } catch (ParseException ex) {
                    // An unparseable channel is logged and the notification is dropped, and later
                    // messages are still handled.
                    LOG.error("Cannot parse keyspace event", ex);
                } catch (InterruptedException ex) {
                    LOG.error("Exception in blocking put");
                    // The listener method cannot throw checked exceptions, so the interruption is
                    // rethrown wrapped in an unchecked exception.
                    throw new DiffusionInterruptedException(ex);
                }
            }
        });

        syncCommands.psubscribe(makeChannelPattern(database, pattern));
    }

    private static String makeChannelPattern(final int keySpace, final String pattern) {
        // For example, database 0 and pattern "user:*" give "__keyspace@0__:user:*".
        return String.format("__keyspace@%d__:%s", keySpace, pattern);
    }
}
