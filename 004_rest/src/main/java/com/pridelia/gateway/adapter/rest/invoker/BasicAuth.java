package com.pridelia.gateway.adapter.rest.invoker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import net.jcip.annotations.Immutable;

/**
 * Basic authentication details of a REST API.
 */
@Immutable
public final class BasicAuth {

    /**
     * Null or blank is accepted here. AuthProviderFactory rejects it when the provider is created.
     */
    @JsonPropertyDescription("The user name for basic authentication")
    private final String username;

    @JsonPropertyDescription("The password for basic authentication")
    private final String password;

    /**
     * Constructor.
     *
     * @param username the user name
     * @param password the password, may be null for an empty password
     */
    @JsonCreator
    public BasicAuth(
        @JsonProperty("username") String username,
        @JsonProperty("password") String password) {
        this.username = username;
        // A null password is sent as empty. For example, user "u" is encoded as "u:".
        this.password = password;
    }

    /**
     * @return the user name
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is left out so it never reaches log output.
        return "BasicAuth{username='" + username + "'}";
    }
}
