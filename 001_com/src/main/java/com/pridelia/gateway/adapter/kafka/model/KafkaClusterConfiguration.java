/*
 * Holds the connection settings for one Kafka cluster as a mutable bean that Jackson binds from
 * JSON, and its annotations drive a generated JSON schema. Plain setters replace fields.
 * addConfiguration and meld only fill gaps, so values already present win. meld copies bootstrap
 * servers, SSL, SASL and security protocol from another instance only where this instance holds
 * null, and it merges the client configuration map key by key. equals and hashCode cover the same
 * five fields.
 */
package com.pridelia.gateway.adapter.kafka.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

import org.apache.kafka.common.security.auth.SecurityProtocol;

/**
 * A POJO encapsulating configuration relevant for connecting to a Kafka cluster.
 * <p>
 * It holds the bootstrap servers, additional Kafka client configuration, SSL and SASL
 * details and the security protocol used to communicate with brokers.
 */
@NotThreadSafe
public class KafkaClusterConfiguration {

    public static final String BOOTSTRAP_SERVER_PROPERTY = "bootstrapServers";

    @JsonProperty(BOOTSTRAP_SERVER_PROPERTY)
    @JsonPropertyDescription(
        "List of host and port pairs of the Kafka brokers in the Kafka cluster, e.g: http://localhost:9092"
    )
    private List<String> bootstrapServers;

    /**
     * The map is final and created empty, so it is never null. It has no setter and grows only
     * through addConfiguration. With merge set to false, the injected object schema is used for
     * this property as written, allowing any extra keys.
     */
    @JsonPropertyDescription(
        "Map of Kafka client's configuration keys and value pairs"
    )
    @JsonSchemaInject(
        json = "{\n" +
            "      \"type\" : \"object\",\n" +
            "      \"additionalProperties\" : {},\n" +
            "      \"description\" : \"Application specific configuration for this sharedConfig.\"\n" +
            "    }",
        merge = false
    )
    private final Map<String, Object> configuration = new HashMap<>();

    @JsonPropertyDescription(
        "SSL connection details for Kafka clients."
    )
    private SslDetails sslDetails;

    @JsonPropertyDescription(
        "SASL authentication configuration details."
    )
    private SaslDetails saslDetails;

    /**
     * Stays null until it is set or melded; nothing in this class applies a default value.
     */
    @JsonPropertyDescription(
        "Protocol used to communicate with brokers. By default, 'PLAINTEXT' will be used"
    )
    private SecurityProtocol securityProtocol;

    public List<String> getBootstrapServers() {
        return bootstrapServers;
    }

    public void setBootstrapServers(List<String> bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers alter this instance and its
     * hashCode.
     */
    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    /**
     * Keys already present keep their value: own {acks=all} plus incoming {acks=1, retries=3}
     * gives {acks=all, retries=3}. A key mapped to null counts as absent and is overwritten. A
     * null argument throws NullPointerException.
     */
    public void addConfiguration(Map<String, Object> additionalConfiguration) {
        additionalConfiguration.forEach(configuration::putIfAbsent);
    }

    public SslDetails getSslDetails() {
        return sslDetails;
    }

    public void setSslDetails(SslDetails sslDetails) {
        this.sslDetails = sslDetails;
    }

    public SaslDetails getSaslDetails() {
        return saslDetails;
    }

    public void setSaslDetails(SaslDetails saslDetails) {
        this.saslDetails = saslDetails;
    }

    public SecurityProtocol getSecurityProtocol() {
        return securityProtocol;
    }

    public void setSecurityProtocol(SecurityProtocol securityProtocol) {
        this.securityProtocol = securityProtocol;
    }

    /**
     * Fills only null fields from the other instance, so this instance's own values take
     * precedence. An empty but non-null bootstrap list is kept. A null argument throws
     * NullPointerException at the first getter call.
     */
    void meld(KafkaClusterConfiguration thatKafkaClusterConfiguration) {

        if (bootstrapServers == null) {
            setBootstrapServers(thatKafkaClusterConfiguration.getBootstrapServers());
        }

        addConfiguration(thatKafkaClusterConfiguration.getConfiguration());
        if (sslDetails == null) {
            setSslDetails(thatKafkaClusterConfiguration.getSslDetails());
        }

        if (saslDetails == null) {
            setSaslDetails(thatKafkaClusterConfiguration.getSaslDetails());
        }

        if (securityProtocol == null) {
            setSecurityProtocol(thatKafkaClusterConfiguration.getSecurityProtocol());
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KafkaClusterConfiguration)) {
            return false;
        }
        final KafkaClusterConfiguration that = (KafkaClusterConfiguration) o;
        return Objects.equals(bootstrapServers, that.bootstrapServers) &&
            Objects.equals(configuration, that.configuration) &&
            Objects.equals(sslDetails, that.sslDetails) &&
            Objects.equals(securityProtocol, that.securityProtocol) &&
            Objects.equals(saslDetails, that.saslDetails);
    }

    @Override
    public int hashCode() {
        // Hashes the mutable configuration map, so the hash changes whenever entries are added.
        return Objects.hash(bootstrapServers, configuration, sslDetails, securityProtocol, saslDetails);
    }
}
