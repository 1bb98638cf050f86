/*
 * Carries the file locations and passwords a Kafka client needs for SSL, each field feeding the
 * ssl.* consumer property named in its description. Jackson binds the fields from configuration,
 * and the generated schema requires only the truststore location and marks the three passwords
 * with a hidden format. Public setters let other code fill in or change values after binding.
 * equals and hashCode cover all five fields, passwords included.
 */
package com.pridelia.gateway.adapter.kafka.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaFormat;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Kafka ssl configurations which are constructor parameters for Kafka consumer. See
 * <a href="https://kafka.apache.org/documentation/#consumerconfigs" target="_blank">
 *     Kafka Consumer configuration parameters
 * </a>
 * for detailed description of Kafka consumer configuration parameters.
 */
@NotThreadSafe
public final class SslDetails {

    /**
     * This is the only required property; the keystore fields and all passwords may be absent and
     * then stay null.
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("Kafka client's truststore file location. This is used to set value for ssl.truststore.location")
    private String truststoreLocation;

    /**
     * The hidden format is only a schema hint on how the value is shown; the getter still returns
     * the String as it was stored.
     */
    @JsonPropertyDescription("Kafka client's truststore password. This is used to set value for ssl.truststore.password")
    @JsonSchemaFormat("hidden")
    private String truststorePassword;

    @JsonPropertyDescription("Kafka client's keystore file location. This is used to set value for ssl.keystore.location")
    private String keystoreLocation;

    @JsonPropertyDescription("Kafka client's keystore password. This is used to set value for ssl.keystore.password")
    @JsonSchemaFormat("hidden")
    private String keystorePassword;

    @JsonPropertyDescription("This is used to set value for ssl.key.password")
    @JsonSchemaFormat("hidden")
    private String sslKeyPassword;

    public String getTruststoreLocation() {
        return truststoreLocation;
    }

    public void setTruststoreLocation(String truststoreLocation) {
        this.truststoreLocation = truststoreLocation;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public void setTruststorePassword(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    public String getKeystoreLocation() {
        return keystoreLocation;
    }

    public void setKeystoreLocation(String keystoreLocation) {
        this.keystoreLocation = keystoreLocation;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getSslKeyPassword() {
        return sslKeyPassword;
    }

    public void setSslKeyPassword(String sslKeyPassword) {
        this.sslKeyPassword = sslKeyPassword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SslDetails)) return false;
        SslDetails that = (SslDetails) o;
        // Passwords take part in equality, so two instances that differ only in a password are
        // unequal.
        return Objects.equals(truststoreLocation, that.truststoreLocation) &&
            Objects.equals(truststorePassword, that.truststorePassword) &&
            Objects.equals(keystoreLocation, that.keystoreLocation) &&
            Objects.equals(keystorePassword, that.keystorePassword) &&
            Objects.equals(sslKeyPassword, that.sslKeyPassword);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal instances get equal hashes.
        return Objects.hash(truststoreLocation, truststorePassword, keystoreLocation, keystorePassword,
            sslKeyPassword);
    }
}
