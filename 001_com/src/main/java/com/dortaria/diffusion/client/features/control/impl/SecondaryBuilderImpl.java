package com.dortaria.diffusion.client.features.control.impl;

import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.ConnectionOption;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.Type;
import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryServer.SecondaryBuilder;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsImpl;
import com.dortaria.diffusion.configuration.LimitTimeouts;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import net.jcip.annotations.NotThreadSafe;

/**
 * Base class for Secondary Builders
 *
 * @param <B> the type of the concrete builder. See {@link RemoteServerBuilderImpl}.
 *
 */
@NotThreadSafe
/* package private*/abstract class SecondaryBuilderImpl<B> extends RemoteServerBuilderImpl<B>
    implements SecondaryBuilder<B> {

    /**
     * Options that validateOption rejects when the builder type is SECONDARY_ACCEPTOR; every other
     * type accepts them.
     */
    private static final EnumSet<ConnectionOption> INVALID_ACCEPTOR_OPTIONS = EnumSet
        .of(
            ConnectionOption.RECONNECTION_TIMEOUT,
            ConnectionOption.RETRY_DELAY,
            ConnectionOption.RECOVERY_BUFFER_SIZE
        );

    /**
     * Never null: principal() and reset() turn null into the empty string.
     */
    private String thePrincipal = "";

    /**
     * Never null: credentials() and reset() turn null into NO_CREDENTIALS.
     */
    private Credentials theCredentials = CredentialsImpl.NO_CREDENTIALS;

    private final TopicSelectors theTopicSelectors;

    /**
     * Values held here have already been validated and normalised by validateConnectionOption, so
     * getConnectionOptions can pass them on unchanged.
     */
    private Map<ConnectionOption, String> theConnectionOptions = new HashMap<>();

    /**
     * Null means no filter; a non-null value has already parsed as a topic selector.
     */
    private String theMissingTopicNotificationFilter = null;

    /**
     * Constructor
     *
     * @param type the type of the defined remote server
     * @param topicSelectors the TopicSelectors use to parse paths
     */
    /* package private*/SecondaryBuilderImpl(Type type, TopicSelectors topicSelectors) {
        super(type);
        theTopicSelectors = topicSelectors;
    }

    @Override
    public final B principal(String principal) {
        if (principal == null) {
            thePrincipal = "";
        } else {
            thePrincipal = principal;
        }
        return (B) this;
    }

    @Override
    public final B credentials(Credentials credentials) {
        if (credentials == null) {
            theCredentials = CredentialsImpl.NO_CREDENTIALS;
        } else {
            theCredentials = credentials;
        }
        return (B) this;
    }

    @Override
    public final B connectionOptions(Map<ConnectionOption, String> connectionOptions) {
        if (connectionOptions == null) {
            theConnectionOptions = new HashMap<>();
        } else {
            // Builds a fresh map and swaps it in only after every entry validates, so one bad
            // entry throws and leaves the earlier options untouched.
            final Map<ConnectionOption, String> newOptions = new HashMap<>(connectionOptions.size());
            for (final Entry<ConnectionOption, String> entry : connectionOptions.entrySet()) {
                final ConnectionOption option = entry.getKey();
                newOptions.put(option, validateConnectionOption(option, entry.getValue()));
            }
            theConnectionOptions = newOptions;
        }
        return (B) this;
    }

    @Override
    public final B connectionOption(ConnectionOption connectionOption, String value) {
        // A null value removes the option, so a null key is rejected here rather than left to the
        // map.
        final ConnectionOption option = requireNonNull(connectionOption, "connectionOption is null");
        if (value == null) {
            theConnectionOptions.remove(option);
        } else {
            theConnectionOptions.put(option, validateConnectionOption(option, value));
        }
        return (B) this;
    }

    @Override
    public final B missingTopicNotificationFilter(String filter) {
        if (filter != null) {
            try {
                // Parsed only to check the syntax; the original string is what gets stored. A null
                // filter skips the check and clears any earlier filter.
                theTopicSelectors.parse(filter);
            } catch (IllegalArgumentException ex) {
                // Rethrown with a "filter is invalid" prefix so the caller sees which argument
                // failed; the original exception is not kept as the cause.
                throw new IllegalArgumentException("filter is invalid : " + ex.getMessage());
            }
        }
        theMissingTopicNotificationFilter = filter;
        return (B) this;
    }

    /**
     * @return the principal set on the builder
     */
    protected final String getPrincipal() {
        return thePrincipal;
    }

    /**
     * @return the Credentials set on the builder
     */
    protected final Credentials getCredentials() {
        return theCredentials;
    }

    /**
     * @return the ConnectionOptions set on the builder
     */
    final Map<ConnectionOption, String> getConnectionOptions() {
        // Hands back the builder's own map, not a copy, so a later change through this builder can
        // reach a definition that was built earlier.
        return theConnectionOptions;
    }

    /**
     * @return the Missing Topic Notification Filter set on the builder
     */
    final String getMissingTopicNotificationFilter() {
        return theMissingTopicNotificationFilter;
    }

    @Override
    public B reset() {
        thePrincipal = "";
        theCredentials = CredentialsImpl.NO_CREDENTIALS;
        theConnectionOptions = new HashMap<>();
        theMissingTopicNotificationFilter = null;
        return (B) this;
    }

    /**
     * Validates the connection option.
     *
     * @param option the option
     * @param value the option value
     * @return the validated option value string as a String
     * @throws IllegalArgumentException if a precondition fails
     */
    private String validateConnectionOption(ConnectionOption option, String value) {
        // Runs the null and acceptor checks before the per-option range checks.
        validateOption(option, value);

        switch (option) {
            case CONNECTION_TIMEOUT:
            case WRITE_TIMEOUT:
            case RECONNECTION_TIMEOUT:
                return timeoutOption(option, value);
            case INPUT_BUFFER_SIZE:
            case OUTPUT_BUFFER_SIZE:
                // Buffer sizes must be at least 1024, MAXIMUM_QUEUE_SIZE at least 1, and the
                // remaining sizes and delays at least 0.
                return minimumValueOption(option, value, 1024);
            case MAXIMUM_QUEUE_SIZE:
                return minimumValueOption(option, value, 1);
            case RECOVERY_BUFFER_SIZE:
                return minimumValueOption(option, value, 0);
            case RETRY_DELAY:
                return minimumValueOption(option, value, 0);
            default:
                throw new IllegalArgumentException("Unknown option " + option);
        }
    }

    /**
     * Validate the {@link ConnectionOption}.
     *
     * @param option the {@link ConnectionOption}
     * @param value the {@link ConnectionOption} value
     */
    private void validateOption(ConnectionOption option, String value) {
        if (value == null) {
            throw new NullPointerException("Connection Option '" + option + "' value is null");
        } else if (getType() == Type.SECONDARY_ACCEPTOR && INVALID_ACCEPTOR_OPTIONS.contains(option)) {
            throw new IllegalArgumentException(
                "Connection Option " + option + " cannot be specified for " + Type.SECONDARY_ACCEPTOR + " servers");
        }
    }

    /**
     * Validate {@link ConnectionOption} with a minimum value.
     *
     * @param option the {@link ConnectionOption}
     * @param value the value of the  {@link ConnectionOption}
     * @param minimum the minimum allowed value
     * @return value as String
     */
    private static String minimumValueOption(ConnectionOption option, String value, int minimum) {
        try {
            // Leading and trailing spaces are allowed; the stored value is re-rendered, so " 2048
            // " becomes "2048". A value outside int range counts as invalid.
            final int size = Integer.parseInt(value.trim());

            if (size < minimum) {
                throw new IllegalArgumentException(
                    "Connection Option '" + option
                        + "' value '" + value + "' cannot be less than " + minimum);
            } else {
                return Integer.toString(size);
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(
                "Connection Option '" + option + "' value '" + value + "' is invalid", ex);
        }
    }

    /**
     * Validate the timeout of a {@link ConnectionOption}
     *
     * @param option the {@link ConnectionOption}
     * @param value the value of the  {@link ConnectionOption}
     * @return as string
     */
    private static String timeoutOption(ConnectionOption option, String value) {
        try {
            // Parsed as a long so that a large value reaches LimitTimeouts instead of failing the
            // parse. Any limiting to a range happens in LimitTimeouts.
            return Integer.toString(
                LimitTimeouts.limitTimeout(option.toString(), Long.parseLong(value.trim())));
        } catch (final NumberFormatException ex) {
            throw new IllegalArgumentException(
                "Connection Option '" + option + "' value '" + value + "' is invalid", ex);
        }
    }

}
