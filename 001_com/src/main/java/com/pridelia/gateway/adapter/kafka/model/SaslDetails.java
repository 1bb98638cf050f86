/*
 * Carries the SASL settings for a Kafka connection as a Jackson-bound bean. The class-level schema
 * injection makes the generated JSON schema accept an object only if it has a mechanism together
 * with either a Kerberos service name or both a user name and a password. Nothing in this class
 * enforces that at runtime, and every setter accepts null. equals and hashCode use all four
 * fields.
 */
package com.pridelia.gateway.adapter.kafka.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaFormat;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Class handles user details for the different SASL Mechanisms.
 * <p>
 * GSSAPI requires a Kerberos service name, while the user name and password based
 * mechanisms require {@code userName} and {@code password}.
 */
@JsonSchemaInject(
        json = "{\"anyOf\": [\n                  " +
                "{\"required\": [\"saslMechanism\", \"kerberosServiceName\"]},\n                  " +
                "{\"required\": [\"saslMechanism\", \"userName\", \"password\"]}\n                ]}"
)
@NotThreadSafe
public final class SaslDetails {

    /**
     * These names serve both as the JSON property keys below and as the keys under which
     * validation errors for these fields are reported.
     */
    public static final String KERBEROS_SERVICE_NAME_PROPERTY = "kerberosServiceName";

    public static final String USERNAME_PROPERTY = "userName";

    public static final String PASSWORD_PROPERTY = "password";

    /**
     * Marked required for the schema, but the setter still accepts null; equals compares the
     * mechanism by identity, which is exact for enum constants.
     */
    @JsonPropertyDescription(
        "SASL Authentication mechanism. This is used to set value for sasl.mechanism"
    )
    @JsonProperty(required = true)
    private SaslMechanism saslMechanism;

    @JsonProperty(USERNAME_PROPERTY)
    @JsonPropertyDescription(
        "Username for PLAIN SASL. This is used to create value for sasl.jaas.config"
    )
    private String userName;

    /**
     * The hidden format tags this field only in the generated schema; the value is still held as a
     * plain string and takes part in equals and hashCode.
     */
    @JsonProperty(PASSWORD_PROPERTY)
    @JsonPropertyDescription(
        "Password for PLAIN SASL. This is used to create value for sasl.jaas.config"
    )
    @JsonSchemaFormat("hidden")
    private String password;

    /**
     * Only the GSSAPI mechanism needs this value; the other mechanisms leave it null.
     */
    @JsonProperty(KERBEROS_SERVICE_NAME_PROPERTY)
    @JsonPropertyDescription(
        "Kerberos service name for GSSAPI SASL. This is used to set value for sasl.kerberos.service.name"
    )
    private String kerberosServiceName;

    public SaslMechanism getSaslMechanism() {
        return saslMechanism;
    }

    public void setSaslMechanism(SaslMechanism saslMechanism) {
        this.saslMechanism = saslMechanism;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getKerberosServiceName() {
        return kerberosServiceName;
    }

    public void setKerberosServiceName(String kerberosServiceName) {
        this.kerberosServiceName = kerberosServiceName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SaslDetails)) {
            return false;
        }
        final SaslDetails that = (SaslDetails) o;
        return saslMechanism == that.saslMechanism &&
                Objects.equals(userName, that.userName) &&
                Objects.equals(password, that.password) &&
                Objects.equals(kerberosServiceName, that.kerberosServiceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(saslMechanism, userName, password, kerberosServiceName);
    }
}
