/*
 * Opens a JMS connection to an AMQP server in the background and retries failed attempts with
 * capped exponential backoff. The public method returns a future at once and runs the first
 * attempt on the common fork-join pool. Each retryable failure schedules the next attempt on the
 * injected executor, passing the attempt count plus one and the same future. A retry checker
 * chosen from the configured maximum decides whether another attempt is allowed. Security errors
 * and exhausted retries complete the future exceptionally; success sets the client ID, marks the
 * connection active in metrics and completes the future.
 */
package com.pridelia.gateway.adapter.amqp.connection;

import com.pridelia.gateway.adapter.amqp.config.AmqpServerConnection;
import com.pridelia.gateway.adapter.amqp.metrics.JmsConnectionMetricsService;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.JMSSecurityException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
public final class ConnectionProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionProvider.class);
    private final ScheduledExecutorService executorService;

    public ConnectionProvider(final ScheduledExecutorService executorService) {
        this.executorService = executorService;
    }

    public CompletableFuture<Connection> createConnection(
        final JmsConnectionFactory jmsConnectionFactory,
        final AmqpServerConnection amqpServerConnection,
        final String connectionIdentifier,
        final JmsConnectionMetricsService jmsConnectionMetricsService
    ) {
        final var connectionUrl = amqpServerConnection.getConnectionUrl();
        LOG.info("Creating a new connection to AMQP server {}", connectionUrl);
        // The same future travels through every retry and is completed by whichever attempt
        // succeeds or gives up.
        final var connectionFuture = new CompletableFuture<Connection>();
        final var maximumNumberOfRetries = amqpServerConnection.getMaximumNumberOfRetries();

        // runAsync without an executor runs on ForkJoinPool.commonPool, so the caller is never
        // blocked by the first connect; only retries use executorService.
        CompletableFuture.runAsync(() -> createConnection(
            jmsConnectionMetricsService,
            jmsConnectionFactory,
            // If maximum number of retries is absent there is no max limit and so using InfiniteConnectionRetryChecker
            maximumNumberOfRetries == null
                ? new InfiniteConnectionRetryChecker()
                : new FiniteConnectionRetryChecker(maximumNumberOfRetries),
            amqpServerConnection,
            connectionIdentifier,
            0, // first connection attempt is 0 i.e. not a retry
            connectionFuture
        ));
        return connectionFuture;
    }

    /**
     * One attempt; on a retryable failure it schedules itself again, so the recursion spans
     * executor tasks rather than the call stack.
     */
    private void createConnection(
        final JmsConnectionMetricsService jmsConnectionMetricsService,
        final JmsConnectionFactory jmsConnectionFactory,
        final ConnectionRetryChecker connectionRetryChecker,
        final AmqpServerConnection amqpServerConnection,
        final String connectionIdentifier,
        final int attempt,
        final CompletableFuture<Connection> connectionFuture
    ) {
        final var connectionUrl = amqpServerConnection.getConnectionUrl();
        try {
            final var connection = jmsConnectionFactory
                .createConnection(amqpServerConnection.getUsername(), amqpServerConnection.getPassword());

            try {
                // The JMS standard rejects a client ID already in use; the connection is then
                // closed so it is not leaked, and the original error is rethrown into the catch
                // blocks below.
                connection.setClientID(connectionIdentifier);
            }
            catch (final JMSException ex) {
                try {
                    connection.close();
                }
                catch (final JMSException closeEx) {
                    // A close failure is attached to the original error instead of replacing it.
                    ex.addSuppressed(closeEx);
                }
                throw ex;
            }
            jmsConnectionMetricsService.setAmqpServerConnectionActive();
            LOG.info("Established connection to AMQP server {}", connectionUrl);
            connectionFuture.complete(connection);
        }
        catch (final JMSSecurityException ex) {
            // Security failures are never retried; this catch must come first because
            // JMSSecurityException is a subclass of JMSException.
            connectionFuture.completeExceptionally(ex);
        }
        catch (final JMSException ex) {
            // attempt counts failures so far: with a maximum of 3, attempts 0, 1 and 2 schedule a
            // retry and attempt 3 gives up, four connects in all; a maximum of 0 means no retry.
            if (connectionRetryChecker.check(attempt)) {
                // delay is calculated using an exponential backoff until the max retry interval is reached
                final var tempDelay =
                    (long) (
                        amqpServerConnection.getInitialRetryIntervalMs() * Math.pow(2, attempt - 1)
                    );
                final var maxRetryInterval = amqpServerConnection.getMaxRetryIntervalMs();
                // With an initial interval of 1000 ms and a maximum of 5000 ms, attempt 0 waits
                // 500 ms because 2 to the power -1 halves it, then 1000, 2000, 4000, and attempt
                // 4's computed 8000 is capped to 5000.
                final var delay = tempDelay < maxRetryInterval ? tempDelay : maxRetryInterval;

                LOG.info("Retrying to establish connection to {} in {}ms", connectionUrl, delay);
                executorService.schedule(
                    () -> {
                        // The retry gauge rises when a retry actually runs, not when it is
                        // scheduled.
                        jmsConnectionMetricsService.incrementAmqpServerConnectionRetries();
                        createConnection(
                            jmsConnectionMetricsService,
                            jmsConnectionFactory,
                            connectionRetryChecker,
                            amqpServerConnection,
                            connectionIdentifier,
                            attempt + 1,
                            connectionFuture
                        );
                    },
                    delay,
                    TimeUnit.MILLISECONDS
                );
            }
            else {
                connectionFuture.completeExceptionally(
                    new IllegalStateException(
                        "Failed to establish a connection to " + connectionUrl +
                            ". All retries exhausted.",
                        ex
                    )
                );
            }
        }
    }

    interface ConnectionRetryChecker {
        boolean check(int attempts);
    }

    @Immutable
    static final class InfiniteConnectionRetryChecker implements ConnectionRetryChecker {
        @Override
        public boolean check(final int attempts) {
            return true;
        }
    }

    @Immutable
    static final class FiniteConnectionRetryChecker implements ConnectionRetryChecker {
        private final int maximumNumberOfRetries;

        FiniteConnectionRetryChecker(final int maximumNumberOfRetries) {
            this.maximumNumberOfRetries = maximumNumberOfRetries;
        }

        @Override
        public boolean check(final int attempts) {
            return attempts < maximumNumberOfRetries;
        }
    }
}
