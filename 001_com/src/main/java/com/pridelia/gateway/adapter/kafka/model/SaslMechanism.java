package com.pridelia.gateway.adapter.kafka.model;

/**
 * The SASL mechanisms a Kafka client can authenticate with. Each one carries the value Kafka
 * expects in {@code sasl.mechanism}.
 */
public enum SaslMechanism {

    /**
     * Kerberos; needs a Kerberos service name.
     */
    GSSAPI("GSSAPI"),

    /**
     * User name and password sent as they are.
     */
    PLAIN("PLAIN"),

    /**
     * Salted challenge response with SHA-256; needs a user name and password.
     */
    SCRAM_SHA_256("SCRAM-SHA-256"),

    /**
     * Salted challenge response with SHA-512; needs a user name and password.
     */
    SCRAM_SHA_512("SCRAM-SHA-512");

    /**
     * Kept apart from the constant name because enum names cannot hold hyphens. For example,
     * SCRAM_SHA_256 carries "SCRAM-SHA-256".
     */
    private final String value;

    SaslMechanism(String value) {
        this.value = value;
    }

    /**
     * @return the mechanism name as Kafka's {@code sasl.mechanism} expects it
     */
    public String getValue() {
        // Pass this value, not name(), to sasl.mechanism. The two differ for both SCRAM constants.
        return value;
    }
}
