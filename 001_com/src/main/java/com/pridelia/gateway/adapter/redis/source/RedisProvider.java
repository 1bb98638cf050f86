/*
 * Wraps the Lettuce calls the source side needs (client creation, server checks, keyspace
 * notification connections and keyspace scans) behind one interface so tests can replace them. The
 * Default implementation creates clients that neither reconnect on their own nor queue commands
 * while down, so a lost link shows up as a disconnection for the caller to handle.
 * checkServerRequirements needs an open connection, since it issues INFO and EVAL commands on it.
 */
package com.pridelia.gateway.adapter.redis.source;

import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;
import com.github.zafarkhaja.semver.Version;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisURI;
import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.api.StatefulRedisConnection;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;

import net.jcip.annotations.Immutable;

/**
 * Doors to library that could be mocked in testing.
 * <p>
 * Wrapping fluent builders creates additional complexity in testing.
 */
public interface RedisProvider {
  /**
   * Applied to every client the Default provider creates: with automatic reconnection off and
   * commands rejected while disconnected, a dropped link fails at once instead of being retried
   * inside the library.
   */
  ClientOptions NO_AUTO_RECONNECT =
      ClientOptions.builder()
          .disconnectedBehavior(ClientOptions.DisconnectedBehavior.REJECT_COMMANDS)
          .autoReconnect(false)
          .build();

  /**
   * Creates a client for the URI; the Default version applies NO_AUTO_RECONNECT to it before
   * returning it.
   */
  RedisClient from(RedisURI uri);

  /**
   * Checks the supplied connection for requirements including version and Lua support.
   *
   * @param redisConnection Connection to Redis
   * @throws ApplicationInitializationException if a requirement is not met
   */
  void checkServerRequirements(StatefulRedisConnection<String, String> redisConnection)
      throws ApplicationInitializationException;

  KeyspaceEventConnector buildKeyspaceConnector(RedisClient client,
                                                int database,
                                                BlockingQueue<KeyspaceEvent> eventQueue, String pattern);

  Keyspace scanKeyspace(StatefulRedisConnection<String, String> redisConnection, String keyPattern, int blockingBatchSize);

  @Immutable
  class Default implements RedisProvider {
    /**
     * Lowest accepted server version: a server reporting 7.2.0 or anything later passes, while
     * 7.0.15 fails.
     */
    private final static Version REDIS_MINIMUM = Version.of(7L, 2L);

    @Override
    public RedisClient from(RedisURI uri) {
      RedisClient result = RedisClient.create(uri);
      result.setOptions(NO_AUTO_RECONNECT);
      return result;
    }

    @Override
    public void checkServerRequirements(StatefulRedisConnection<String, String> redisConnection)
        throws ApplicationInitializationException {
      String serverInfo = redisConnection.sync().info("server");
      Properties serverProps = new Properties();
      try {
        // The INFO server reply is made of key:value lines with # section headers; Properties.load
        // treats ':' as a separator and '#' lines as comments, so redis_version becomes an
        // ordinary key.
        serverProps.load(new StringReader(serverInfo));
      } catch (IOException ex) {
        throw new ApplicationInitializationException("Cannot retrieve or parse Redis server information: " + serverInfo, ex) ;
      }

      Object serverVersionStr = serverProps.get("redis_version");
      // get returns null when the key is absent, so this test covers a missing key as well as an
      // empty value before parsing.
      if (!(serverVersionStr instanceof String) || ((String)serverVersionStr).isEmpty()) {
        throw new ApplicationInitializationException("redis_version property is either absent, empty or not a string");
      }

      Version serverVersion = Version.parse(serverVersionStr.toString());
      if (!serverVersion.isHigherThanOrEquivalentTo(REDIS_MINIMUM)) {
        throw new ApplicationInitializationException("Redis server version " + serverVersion + " does not meet minimum requirement: " + REDIS_MINIMUM);
      }

      try {
        // With INTEGER output the script's reply is read as a Long; a working Lua engine computes
        // 5.25 × 8 = 42, so any other value, or a command error caught below, fails the check.
        long evalResponse = (Long) redisConnection.sync().eval("return 5.25 * 8", ScriptOutputType.INTEGER, new String[0]);
        if (evalResponse != 42L) {
          throw new ApplicationInitializationException("Unexpected response from Redis server: " + evalResponse);
        }
      } catch (RedisCommandExecutionException ex) {
        throw new ApplicationInitializationException("Cannot execute server-side Lua scripts, which are required by the Redis adapter.", ex);
      }
    }

    @Override
    public KeyspaceEventConnector buildKeyspaceConnector(RedisClient client,
                                                         int database,
                                                         BlockingQueue<KeyspaceEvent> eventQueue, String pattern) {
      return KeyspaceEventConnectorImpl.connect(
          client,
          database,
          eventQueue, pattern);
    }

    @Override
    public Keyspace scanKeyspace(StatefulRedisConnection<String, String> redisConnection, String keyPattern, int blockingBatchSize) {
      return new KeyspaceScanner(redisConnection, keyPattern, blockingBatchSize).scan();
    }
  }
}
