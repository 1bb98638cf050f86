/*
 * Opens a Lettuce connection to one Redis URI and keeps retrying on the shared scheduled executor
 * while failures look transient. attemptConnectWithRetries returns a future, and connectWithRetry
 * completes it with either the connection or the first non-transient error. The first try runs on
 * the calling thread, and each retry is scheduled retryIntervalMs later on an executor thread. The
 * cancelled flag records that a failed try found the future cancelled, which ends the retries.
 */
package com.pridelia.gateway.adapter.redis;

import com.pridelia.gateway.adapter.redis.source.Common;
import com.pridelia.gateway.adapter.redis.source.RedisProvider;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisConnectionException;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public final class RedisConnector
{

    private static final Logger LOG = LoggerFactory.getLogger(RedisConnector.class);

    private final RedisURI redisURI;
    private final RedisClient redisClient;
    private final ScheduledExecutorService executorService;
    /**
     * Delay before each retry, used both for scheduling and in the log message.
     */
    private final int retryIntervalMs;
    /**
     * Set to true only when a failed try sees a cancelled future, and reset at the start of each
     * attempt.
     */
    private boolean cancelled = false;

    public static RedisConnector create(
        final RedisURI uri,
        final RedisProvider redisProvider,
        final ScheduledExecutorService executorService,
        final int retryIntervalMs)
    {
        return new RedisConnector(uri, redisProvider, executorService, retryIntervalMs);
    }

    private RedisConnector(
        final RedisURI redisURI,
        final RedisProvider redisProvider,
        final ScheduledExecutorService executorService,
        final int retryIntervalMs)
    {
        this.redisURI = redisURI;
        // The client is built once from the URI, and every try and retry reuses it.
        this.redisClient = redisProvider.from(redisURI);
        this.retryIntervalMs = retryIntervalMs;
        this.executorService = executorService;
    }

    public CompletableFuture<StatefulRedisConnection<String, String>> attemptConnectWithRetries()
        throws RedisConnectionException
    {
        LOG.info("Attempting connection to {}", redisURI);

        final CompletableFuture<StatefulRedisConnection<String, String>> future = new CompletableFuture<>();

        // Cleared so that a cancellation seen during an earlier attempt does not carry over to
        // this one.
        cancelled = false;

        // Runs the first try synchronously, so the returned future may already be complete when
        // the caller receives it.
        connectWithRetry(future);

        return future;
    }

    private void connectWithRetry(final CompletableFuture<StatefulRedisConnection<String, String>> future)
    {
        try
        {
            future.complete(redisClient.connect());
        }
        catch (RedisConnectionException ex)
        {
            // Cancellation is noticed only after a failed try, and it stops the chain without
            // scheduling another one.
            if (future.isCancelled())
            {
                cancelled = true;
                return;
            }

            // Searches the exception's causes for one of the transient kinds listed in
            // findEphemeral.
            final Optional<Throwable> ephemeralCause = findEphemeral(ex);
            if (ephemeralCause.isPresent())
            {
                LOG.info(
                    "Encountered transient exception while attempting a connection to {} \"{}\", retrying in {}ms",
                    redisURI,
                    ephemeralCause.get().getMessage(),
                    retryIntervalMs
                );
                // Retrying through schedule rather than a loop means each retry re-enters this
                // method on an executor thread, so the stack does not grow with the number of
                // retries.
                executorService.schedule(
                    () ->
                    {
                        connectWithRetry(future);
                    },
                    retryIntervalMs,
                    TimeUnit.MILLISECONDS
                );
            }
            else
            {
                LOG.error(
                    "Encountered non-transient error connecting to {}",
                    redisURI,
                    ex
                );
                // Any failure without a transient cause ends the chain with that exception.
                future.completeExceptionally(ex);
            }
        }
    }

    private Optional<Throwable> findEphemeral(final RedisConnectionException ex)
    {
        // Transient means a ConnectException, an IOException whose message contains "Connection
        // reset by peer", or a RedisConnectionException whose message contains "Connection closed
        // prematurely"; a null message never matches.
        return Common.findCause(ex,
            thr ->
                thr instanceof ConnectException ||
                    (thr instanceof IOException && thr.getMessage() != null &&
                        thr.getMessage().contains("Connection reset by peer")) ||
                    (thr instanceof RedisConnectionException && thr.getMessage() != null &&
                        thr.getMessage().contains("Connection closed " +
                        "prematurely"))
        );
    }

    /**
     * Shuts the client down, closing its connection and ending its threads and any later retry.
     * It does not wait, since a dropped connection is noticed on one of those threads.
     */
    public void shutdown()
    {
        redisClient.shutdownAsync();
    }

    boolean isCancelled()
    {
        return cancelled;
    }

}
