package com.pridelia.gateway.adapter.redis;

import com.pridelia.gateway.adapter.redis.source.Common;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import io.lettuce.core.RedisCredentialsProvider;
import io.lettuce.core.StaticCredentialsProvider;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * An immutable modal for Redis credentials
 */
public final class RedisServerCredentials
{

    private final String username;
    /**
     * Held as a char array so that getPassword can hand out copies instead of the stored array.
     */
    private final char[] password;

    RedisServerCredentials(final String username, final char[] password)
    {
        this.username = username;
        this.password = password;
    }

    /**
     * The provided username. This optional will be empty if no user was supplied.
     *
     * @return An Optional
     */
    public Optional<String> getUsername()
    {
        return Optional.ofNullable(username);
    }

    /**
     * The credential password. Will never be empty.
     *
     * @return A copy of the password
     */
    public char[] getPassword()
    {
        // Returns a copy; changing the result does not alter the stored password.
        return Arrays.copyOf(password, password.length);
    }

    /**
     * Builds an instance of credentials from the provided config map.
     *
     * @param configMap the config map
     *
     * @return A credentials instance
     *
     * @throws InvalidConfigurationException if the provided map is invalid.
     */
    public static RedisServerCredentials fromConfig(final Map<String, Object> configMap)
        throws InvalidConfigurationException
    {
        Objects.requireNonNull(configMap, "configMap cannot be null");

        final String username = Common.getParam(configMap, "username", String.class, null);

        final String password = Common.getParam(configMap, "password", String.class, null);
        // A password is mandatory and must be non-empty; a username is optional.
        if (password == null || password.isEmpty())
        {
            throw new InvalidConfigurationException("property `password` cannot be null or empty");
        }

        // An absent username is allowed, but an empty string is rejected, so a supplied username
        // is never empty.
        if (username != null && username.isEmpty())
        {
            throw new InvalidConfigurationException("property `username` cannot empty");
        }

        return new RedisServerCredentials(username, password.toCharArray());
    }

    /**
     * @return A {@link RedisCredentialsProvider}
     */
    public RedisCredentialsProvider createCredsProvider()
    {
        // Passes the stored array rather than a copy; the username may be null when only a
        // password was configured.
        return new StaticCredentialsProvider(username, password);
    }

}
