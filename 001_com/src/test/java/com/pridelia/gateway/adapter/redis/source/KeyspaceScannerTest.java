package com.pridelia.gateway.adapter.redis.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scan script against a Redis-compatible server on localhost:6379 (database 15, emptied
 * first): the pattern's glob rules and a pattern that matches nothing. Each key type over several
 * pages is scanned end to end by the stand-in server's RedisAdapterEndToEndTest.
 */
class KeyspaceScannerTest {

    private static RedisClient client;
    private static StatefulRedisConnection<String, String> connection;

    @BeforeAll
    static void connect() {
        // Database 15 is flushed before and after the tests, so the keys set here are the only
        // ones it holds.
        client = RedisClient.create("redis://localhost:6379/15");
        connection = client.connect();
        final RedisCommands<String, String> redis = connection.sync();
        redis.flushdb();
        redis.set("other", "v");
        redis.hset("otter", "f", "v");
        redis.set("another", "not matched");
    }

    @AfterAll
    static void close() {
        connection.sync().flushdb();
        connection.close();
        client.shutdown();
    }

    @Test
    void findsTheKeysMatchingTheGlobPatternAndNoneWhenNothingMatches() {
        // "?" matches exactly one character, so "other" and "otter" match but "another" does not.
        // Each key comes back with its own type.
        assertEquals(Map.of("other", RedisType.STRING, "otter", RedisType.HASH),
            new KeyspaceScanner(connection, "ot?er", 1).scan().getPairs());
        // "[e]" matches only "e", so "otter" drops out.
        assertEquals(Map.of("other", RedisType.STRING),
            new KeyspaceScanner(connection, "oth[e]r", 2).scan().getPairs());
        assertEquals(Map.of(), new KeyspaceScanner(connection, "none:*", 2).scan().getPairs());
    }
}
