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
 * first): every matching key is found with its type, over as many pages as the batch size needs.
 */
class KeyspaceScannerTest {

    private static RedisClient client;
    private static StatefulRedisConnection<String, String> connection;

    @BeforeAll
    static void connect() {
        client = RedisClient.create("redis://localhost:6379/15");
        connection = client.connect();
        final RedisCommands<String, String> redis = connection.sync();
        redis.flushdb();
        redis.set("scan:string", "v");
        redis.rpush("scan:list", "a", "b");
        redis.sadd("scan:set", "x");
        redis.zadd("scan:zset", 1.0, "m");
        redis.hset("scan:hash", "f", "v");
        redis.set("other", "not matched");
    }

    @AfterAll
    static void close() {
        connection.sync().flushdb();
        connection.close();
        client.shutdown();
    }

    @Test
    void scansEachKeyTypeMatchingThePatternOverSeveralPages() {
        final Map<String, RedisType> expected = Map.of(
            "scan:string", RedisType.STRING,
            "scan:list", RedisType.LIST,
            "scan:set", RedisType.SET,
            "scan:zset", RedisType.ZSET,
            "scan:hash", RedisType.HASH);

        assertEquals(expected, new KeyspaceScanner(connection, "scan:*", 1).scan().getPairs());
        assertEquals(expected, new KeyspaceScanner(connection, "scan:*", 1024).scan().getPairs());
        assertEquals(Map.of("other", RedisType.STRING),
            new KeyspaceScanner(connection, "oth?r", 2).scan().getPairs());
        assertEquals(Map.of(), new KeyspaceScanner(connection, "none:*", 2).scan().getPairs());
    }
}
