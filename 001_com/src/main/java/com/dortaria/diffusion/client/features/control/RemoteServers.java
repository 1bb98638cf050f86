package com.dortaria.diffusion.client.features.control;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that manages the remote servers the server connects to or accepts connections from.
 */
public interface RemoteServers extends Feature {

    /**
     * Creates a remote server from a definition made by one of the remote server builders.
     *
     * @param remoteServer the definition
     * @return a future that completes with the remote server as stored by the server
     */
    CompletableFuture<RemoteServer> createRemoteServer(RemoteServer remoteServer);

    /**
     * Creates a secondary initiator remote server.
     *
     * @param name the server name
     * @param url the URL to connect to
     * @param principal the principal to connect with
     * @param credentials the credentials to connect with
     * @param connectionOptions the connection options
     * @return a future that completes with the remote server as stored by the server
     * @deprecated use {@link #createRemoteServer(RemoteServer)}
     */
    @Deprecated
    CompletableFuture<RemoteServer> createRemoteServer(
        String name,
        String url,
        String principal,
        Credentials credentials,
        Map<RemoteServer.ConnectionOption, String> connectionOptions);

    /**
     * Lists the remote servers.
     *
     * @return a future that completes with the remote servers
     */
    CompletableFuture<List<RemoteServer>> listRemoteServers();

    /**
     * Removes a remote server.
     *
     * @param name the server name
     * @return a future that completes when the server is removed
     */
    CompletableFuture<Void> removeRemoteServer(String name);

    /**
     * Checks the state of a remote server.
     *
     * @param name the server name
     * @return a future that completes with the state
     */
    CompletableFuture<CheckRemoteServerResult> checkRemoteServer(String name);

    /**
     * A remote server.
     */
    interface RemoteServer {

        /**
         * @return the type of the remote server
         */
        Type getType();

        /**
         * @return the server name
         */
        String getName();

        /**
         * The kind of a remote server.
         */
        enum Type {
            /** Connects from a secondary server to a primary server. */
            SECONDARY_INITIATOR,
            /** Connects from a primary server to a secondary acceptor. */
            PRIMARY_INITIATOR,
            /** Accepts connections from a primary initiator. */
            SECONDARY_ACCEPTOR
        }

        /**
         * Options of the connection to a remote server.
         */
        enum ConnectionOption {
            /** Reconnection timeout in milliseconds. */
            RECONNECTION_TIMEOUT,
            /** Delay between connection retries in milliseconds. */
            RETRY_DELAY,
            /** Size of the recovery buffer in messages. */
            RECOVERY_BUFFER_SIZE,
            /** Input buffer size in bytes. */
            INPUT_BUFFER_SIZE,
            /** Output buffer size in bytes. */
            OUTPUT_BUFFER_SIZE,
            /** Maximum size of the outbound queue in messages. */
            MAXIMUM_QUEUE_SIZE,
            /** Connection timeout in milliseconds. */
            CONNECTION_TIMEOUT,
            /** Write timeout in milliseconds. */
            WRITE_TIMEOUT
        }

        /**
         * Common builder methods.
         *
         * @param <B> the concrete builder type
         */
        interface RemoteServerBuilder<B> {

            /**
             * Restores the defaults.
             *
             * @return this builder
             */
            B reset();
        }

        /**
         * Builder of secondary initiator definitions.
         *
         * @deprecated use {@link SecondaryInitiator.SecondaryInitiatorBuilder}
         */
        @Deprecated
        interface Builder {

            /**
             * @param principal the principal
             * @return this builder
             */
            Builder principal(String principal);

            /**
             * @param credentials the credentials
             * @return this builder
             */
            Builder credentials(Credentials credentials);

            /**
             * @param connectionOptions the options, replacing any set before
             * @return this builder
             */
            Builder connectionOptions(Map<ConnectionOption, String> connectionOptions);

            /**
             * @param connectionOption the option
             * @param value the value, null to remove the option
             * @return this builder
             */
            Builder connectionOption(ConnectionOption connectionOption, String value);

            /**
             * @param filter topic selector of missing topic notifications to propagate, or null
             * @return this builder
             */
            Builder missingTopicNotificationFilter(String filter);

            /**
             * Restores the defaults.
             *
             * @return this builder
             */
            Builder reset();

            /**
             * @param name the server name
             * @param url the URL
             * @return a new definition
             */
            RemoteServer create(String name, String url);
        }
    }

    /**
     * A remote server on a secondary server.
     */
    interface SecondaryServer extends RemoteServer {

        /**
         * @return the principal used to connect
         */
        String getPrincipal();

        /**
         * @return the connection options
         */
        Map<ConnectionOption, String> getConnectionOptions();

        /**
         * @return the missing topic notification filter, or null
         */
        String getMissingTopicNotificationFilter();

        /**
         * Common builder methods of secondary servers.
         *
         * @param <B> the concrete builder type
         */
        interface SecondaryBuilder<B> extends RemoteServerBuilder<B> {

            /**
             * @param principal the principal, null for none
             * @return this builder
             */
            B principal(String principal);

            /**
             * @param credentials the credentials, null for none
             * @return this builder
             */
            B credentials(Credentials credentials);

            /**
             * @param connectionOptions the options, replacing any set before
             * @return this builder
             */
            B connectionOptions(Map<ConnectionOption, String> connectionOptions);

            /**
             * @param connectionOption the option
             * @param value the value, null to remove the option
             * @return this builder
             */
            B connectionOption(ConnectionOption connectionOption, String value);

            /**
             * @param filter topic selector of missing topic notifications to propagate, or null
             * @return this builder
             */
            B missingTopicNotificationFilter(String filter);
        }
    }

    /**
     * A secondary server that connects to a primary server.
     */
    interface SecondaryInitiator extends SecondaryServer {

        /**
         * @return the URL of the primary server
         */
        String getUrl();

        /**
         * Builder of secondary initiators.
         */
        interface SecondaryInitiatorBuilder extends SecondaryBuilder<SecondaryInitiatorBuilder> {

            /**
             * @param name the server name
             * @param url the URL of the primary server
             * @return a new definition
             */
            SecondaryInitiator build(String name, String url);
        }
    }

    /**
     * A secondary server that accepts a connection from a primary initiator.
     */
    interface SecondaryAcceptor extends SecondaryServer {

        /**
         * @return the host name of the primary server
         */
        String getPrimaryHostName();

        /**
         * Builder of secondary acceptors.
         */
        interface SecondaryAcceptorBuilder extends SecondaryBuilder<SecondaryAcceptorBuilder> {

            /**
             * @param name the server name
             * @param primaryHostName the host name of the primary server
             * @return a new definition
             */
            SecondaryAcceptor build(String name, String primaryHostName);
        }
    }

    /**
     * A primary server that connects to secondary acceptors.
     */
    interface PrimaryInitiator extends RemoteServer {

        /**
         * @return the URLs of the secondary acceptors
         */
        List<String> getUrls();

        /**
         * @return the name of the connector to connect with
         */
        String getConnector();

        /**
         * @return the delay between connection retries in milliseconds
         */
        int getRetryDelay();

        /**
         * Builder of primary initiators.
         */
        interface PrimaryInitiatorBuilder extends RemoteServerBuilder<PrimaryInitiatorBuilder> {

            /**
             * @param delay the delay between connection retries in milliseconds
             * @return this builder
             */
            PrimaryInitiatorBuilder retryDelay(int delay);

            /**
             * @param name the server name
             * @param urls the URLs of the secondary acceptors
             * @param connector the connector name
             * @return a new definition
             */
            PrimaryInitiator build(String name, List<String> urls, String connector);
        }
    }

    /**
     * The state of a remote server as reported by the server.
     */
    interface CheckRemoteServerResult {

        /**
         * @return the connection state
         */
        ConnectionState getConnectionState();

        /**
         * @return the failure message, empty if none
         */
        String getFailureMessage();

        /**
         * The state of the connection to a remote server.
         */
        enum ConnectionState {
            /** Not in use. */
            INACTIVE,
            /** Connected. */
            CONNECTED,
            /** Retrying after a failure. */
            RETRYING,
            /** Failed. */
            FAILED,
            /** No such remote server. */
            MISSING
        }
    }

    /**
     * Remote server creation failed because of invalid options.
     */
    final class RemoteServerOptionsException extends SessionException {

        /**
         * This value is fixed so that serialized instances stay readable across builds. Changing
         * it makes deserialization of instances written with the old value fail with
         * InvalidClassException.
         */
        private static final long serialVersionUID = -2390372398614316262L;

        /**
         * This field holds a private snapshot of the reported errors, never the caller's list, so
         * the exception does not change after it is created. It is never null once construction
         * succeeds, because a null errors argument makes the constructor throw.
         */
        private final List<ErrorReport> theErrors;

        /**
         * Constructor.
         *
         * @param message the message
         * @param errors the errors reported by the server
         */
        public RemoteServerOptionsException(String message, List<ErrorReport> errors) {
            // The list's string form is appended to the message, so the message records the errors
            // as they were at construction. For example, message "Invalid options" with an empty
            // list gives "Invalid options: []". A null list still builds a message here, ending in
            // ": null", but the copy on the next line then throws NullPointerException, so no
            // exception object is produced.
            super(message + ": " + errors);
            // The list is copied first and then wrapped. The copy detaches the field from later
            // changes to the caller's list, and the wrapper stops callers of getErrors from
            // changing it. The copy is shallow, so the ErrorReport objects themselves are shared
            // with the caller. Null elements are kept as they are.
            theErrors = Collections.unmodifiableList(new ArrayList<>(errors));
        }

        /**
         * @return the errors reported by the server
         */
        public List<ErrorReport> getErrors() {
            // Every call returns the same unmodifiable list. Calling add, remove or set on it
            // throws UnsupportedOperationException, and an empty list stays empty.
            return theErrors;
        }
    }

    /**
     * A remote server of the same name exists.
     */
    final class RemoteServerExistsException extends SessionException {

        /**
         * This value is fixed so that serialized instances stay readable. Changing it makes
         * deserialization of instances written with the old value fail with InvalidClassException.
         */
        private static final long serialVersionUID = 4170394658127417218L;

        /**
         * Constructor.
         *
         * @param message the message
         */
        public RemoteServerExistsException(String message) {
            // The message is passed through unchanged. Unlike RemoteServerOptionsException, no
            // details are appended and no error list is kept.
            super(message);
        }
    }
}
