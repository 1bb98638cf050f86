/*
 * Builds a fresh map of Kafka client settings from a cluster configuration on each call and keeps
 * no state between calls. The get method adds the bootstrap servers, the security protocol and any
 * SSL settings, then hands SASL to putSaslConfig, which chooses settings by mechanism and builds a
 * JAAS line through jaasConfig and quote. Settings whose value is null are left out of the map
 * rather than stored as null.
 */
package com.pridelia.gateway.adapter.kafka;

import com.pridelia.gateway.adapter.kafka.model.KafkaClusterConfiguration;
import com.pridelia.gateway.adapter.kafka.model.SaslDetails;
import com.pridelia.gateway.adapter.kafka.model.SaslMechanism;
import com.pridelia.gateway.adapter.kafka.model.SslDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramLoginModule;

/**
 * Supplies the Kafka client configuration that producers and consumers share: the bootstrap
 * servers, the security protocol and the SSL and SASL settings of a
 * {@link KafkaClusterConfiguration}. The free-form {@code configuration} entries are not included;
 * each client adds them itself.
 */
@ThreadSafe
public final class CommonKafkaConfigSupplier {

    /**
     * Returns the common client configuration.
     *
     * @param kafkaClusterConfiguration the cluster configuration, melded with any shared one
     * @return a new mutable map of Kafka client configuration
     */
    public Map<String, Object> get(KafkaClusterConfiguration kafkaClusterConfiguration) {
        final Map<String, Object> config = new HashMap<>();

        final List<String> bootstrapServers = kafkaClusterConfiguration.getBootstrapServers();
        if (bootstrapServers != null) {
            // Kafka takes the servers as one comma-separated string, so a list of a:9092 and
            // b:9092 becomes a:9092,b:9092, and an empty list gives an empty string.
            config.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, String.join(",", bootstrapServers));
        }

        final SecurityProtocol securityProtocol = kafkaClusterConfiguration.getSecurityProtocol();
        // A missing protocol is written as PLAINTEXT, so this key is always present; the enum's
        // name field holds the protocol string Kafka reads.
        config.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG,
            (securityProtocol == null ? SecurityProtocol.PLAINTEXT : securityProtocol).name);

        final SslDetails sslDetails = kafkaClusterConfiguration.getSslDetails();
        if (sslDetails != null) {
            putIfNotNull(config, SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, sslDetails.getTruststoreLocation());
            putIfNotNull(config, SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, sslDetails.getTruststorePassword());
            putIfNotNull(config, SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG, sslDetails.getKeystoreLocation());
            putIfNotNull(config, SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG, sslDetails.getKeystorePassword());
            putIfNotNull(config, SslConfigs.SSL_KEY_PASSWORD_CONFIG, sslDetails.getSslKeyPassword());
        }

        final SaslDetails saslDetails = kafkaClusterConfiguration.getSaslDetails();
        // A SASL block without a mechanism adds nothing, since the mechanism decides every other
        // SASL setting.
        if (saslDetails != null && saslDetails.getSaslMechanism() != null) {
            putSaslConfig(config, saslDetails);
        }

        return config;
    }

    private static void putSaslConfig(Map<String, Object> config, SaslDetails saslDetails) {
        final SaslMechanism saslMechanism = saslDetails.getSaslMechanism();
        config.put(SaslConfigs.SASL_MECHANISM, saslMechanism.getValue());

        // GSSAPI only adds a service name and no JAAS line, both SCRAM variants share one login
        // module, and any other mechanism throws IllegalArgumentException, which fails the whole
        // get call.
        switch (saslMechanism) {
            case GSSAPI:
                putIfNotNull(config, SaslConfigs.SASL_KERBEROS_SERVICE_NAME, saslDetails.getKerberosServiceName());
                break;
            case PLAIN:
                config.put(SaslConfigs.SASL_JAAS_CONFIG, jaasConfig(PlainLoginModule.class, saslDetails));
                break;
            case SCRAM_SHA_256:
            case SCRAM_SHA_512:
                config.put(SaslConfigs.SASL_JAAS_CONFIG, jaasConfig(ScramLoginModule.class, saslDetails));
                break;
            default:
                throw new IllegalArgumentException("Unsupported SASL mechanism " + saslMechanism);
        }
    }

    /**
     * For example {@code org.apache.kafka.common.security.plain.PlainLoginModule required
     * username="alice" password="secret";}.
     */
    private static String jaasConfig(Class<?> loginModule, SaslDetails saslDetails) {
        return loginModule.getName() + " required username=" + quote(saslDetails.getUserName()) +
            " password=" + quote(saslDetails.getPassword()) + ";";
    }

    /**
     * Quotes a JAAS option value; backslashes and quotes inside it are escaped.
     */
    private static String quote(String value) {
        final String text = value == null ? "" : value;
        // Backslashes are escaped before quotes, because the other order would double the
        // backslashes just added in front of quotes; the value a"b becomes "a\"b", and a null
        // value becomes a pair of empty quotes.
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void putIfNotNull(Map<String, Object> config, String key, String value) {
        if (value != null) {
            config.put(key, value);
        }
    }
}
