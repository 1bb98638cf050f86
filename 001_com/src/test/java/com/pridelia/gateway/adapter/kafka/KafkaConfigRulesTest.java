/*
 * Checks how the Kafka adapter turns service and shared cluster configuration into Kafka producer
 * properties, how topic names are built in each direction, and that Avro values come out as plain
 * Avro binary. producerConfig runs a service definition, with an optional cluster shared config,
 * through SinkServiceConfigValidator and then hands the result to KafkaProducerSupplier, so the
 * security tests exercise validation and property building together. Generated SASL settings are
 * checked by parsing the JAAS string with the Kafka client's own parser.
 */
package com.pridelia.gateway.adapter.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridelia.gateway.ServiceDefinitionImpl;
import com.pridelia.gateway.SharedConfigImpl;
import com.pridelia.gateway.adapter.kafka.model.MessageType;
import com.pridelia.gateway.adapter.kafka.model.SinkServiceConfiguration;
import com.pridelia.gateway.framework.SharedConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.JaasContext;
import org.apache.kafka.common.serialization.Serializer;
import org.junit.jupiter.api.Test;

/**
 * The Kafka client configuration built from the service and shared configuration, and the topic
 * patterns of both directions.
 */
class KafkaConfigRulesTest {

    /**
     * Strings are trimmed as they are deserialised, which is why " broker1:9092 " loses its spaces
     * and a truststore location of " " counts as missing.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
        .registerModule(new SimpleModule().addDeserializer(String.class, new StringTrimJsonDeserializer()));

    private final KafkaProducerSupplier producerSupplier = new KafkaProducerSupplier(new CommonKafkaConfigSupplier());

    private Map<String, Object> producerConfig(Map<String, Object> service, Map<String, Object> shared)
        throws InvalidConfigurationException {
        // A null map means no shared config at all, as opposed to an empty one; the
        // incomplete-details test passes an empty map.
        final SharedConfig cluster = shared == null
            ? null
            : new SharedConfigImpl("cluster", null, KafkaAdapterApplication.KAFKA_CLUSTER_SHARED_CONFIG, shared);
        final SinkServiceConfiguration configuration =
            new SinkServiceConfigValidator(objectMapper, SinkServiceConfiguration.class)
                .parseAndValidate(new ServiceDefinitionImpl("sink", null, null, cluster, service));
        // "value.Serializer" is passed straight through and appears as the value.serializer
        // property, as the first test checks.
        return producerSupplier.createKafkaProducerConfiguration(configuration, "value.Serializer");
    }

    private static Map<String, ?> jaasOptions(Object jaasConfig, String loginModule) {
        // Parsed as the Kafka client parses it.
        final List<AppConfigurationEntry> entries = JaasContext.loadClientContext(
            Map.of("sasl.jaas.config", new Password((String) jaasConfig))).configurationEntries();
        assertEquals(1, entries.size());
        assertEquals(loginModule, entries.get(0).getLoginModuleName());
        return entries.get(0).getOptions();
    }

    @Test
    void sharedClusterSslAndSaslGiveTheClientSecurityConfig() throws Exception {
        final Map<String, Object> config = producerConfig(
            Map.of("valueType", "STRING", "configuration", Map.of("acks", "all")),
            Map.of(
                "bootstrapServers", List.of(" broker1:9092 ", "broker2:9092"),
                "securityProtocol", "SASL_SSL",
                "sslDetails", Map.of("truststoreLocation", "/certs/trust.jks", "truststorePassword", "tp"),
                "saslDetails", Map.of("saslMechanism", "SCRAM_SHA_512", "userName", "alice",
                    "password", "pa\"ss\\word"),
                "configuration", Map.of("acks", "1", "linger.ms", "5")));

        // Each server is trimmed, and the list is joined with commas and no spaces.
        assertEquals("broker1:9092,broker2:9092", config.get("bootstrap.servers"));
        assertEquals("SASL_SSL", config.get("security.protocol"));
        assertEquals("/certs/trust.jks", config.get("ssl.truststore.location"));
        assertEquals("tp", config.get("ssl.truststore.password"));
        // Only truststore details were given, so no keystore property is emitted.
        assertFalse(config.containsKey("ssl.keystore.location"));
        // The enum-style name SCRAM_SHA_512 is written in the hyphenated form SCRAM-SHA-512.
        assertEquals("SCRAM-SHA-512", config.get("sasl.mechanism"));
        final Map<String, ?> options =
            jaasOptions(config.get("sasl.jaas.config"), "org.apache.kafka.common.security.scram.ScramLoginModule");
        assertEquals("alice", options.get("username"));
        // The password contains a double quote and a backslash and comes back from the JAAS string
        // unchanged, so those characters must be escaped when the string is built.
        assertEquals("pa\"ss\\word", options.get("password"));
        // The service's own entries win over the shared ones; absent ones are taken from it.
        assertEquals("all", config.get("acks"));
        assertEquals("5", config.get("linger.ms"));
        assertEquals("value.Serializer", config.get("value.serializer"));
    }

    @Test
    void plainAndKerberosSaslAndPlaintextDefault() throws Exception {
        // No shared config is given here: bootstrap servers and SASL details come from the service
        // itself, and with no securityProtocol the default is PLAINTEXT.
        final Map<String, Object> plain = producerConfig(Map.of(
            "valueType", "JSON",
            "bootstrapServers", List.of("localhost:9092"),
            "saslDetails", Map.of("saslMechanism", "PLAIN", "userName", "bob", "password", "pw")), null);
        assertEquals("PLAINTEXT", plain.get("security.protocol"));
        assertEquals("PLAIN", plain.get("sasl.mechanism"));
        assertEquals("bob",
            jaasOptions(plain.get("sasl.jaas.config"), "org.apache.kafka.common.security.plain.PlainLoginModule")
                .get("username"));

        final Map<String, Object> kerberos = producerConfig(Map.of(
            "valueType", "JSON",
            "bootstrapServers", List.of("localhost:9092"),
            "securityProtocol", "SASL_PLAINTEXT",
            "saslDetails", Map.of("saslMechanism", "GSSAPI", "kerberosServiceName", "kafka")), null);
        assertEquals("GSSAPI", kerberos.get("sasl.mechanism"));
        assertEquals("kafka", kerberos.get("sasl.kerberos.service.name"));
        // GSSAPI takes only the Kerberos service name here, and no JAAS config is generated for
        // it.
        assertFalse(kerberos.containsKey("sasl.jaas.config"));
    }

    @Test
    void incompleteSecurityDetailsAreRejected() {
        // The shared map is empty, so bootstrapServers is missing; the truststore location is
        // blank after trimming, userName is empty and password is absent.
        final InvalidConfigurationException ex = assertThrows(InvalidConfigurationException.class,
            () -> producerConfig(Map.of(
                "valueType", "STRING",
                "sslDetails", Map.of("truststoreLocation", " "),
                "saslDetails", Map.of("saslMechanism", "SCRAM_SHA_256", "userName", "")), Map.of()));
        final String message = ex.getMessage();
        // All four problems must appear in one message, which spells trustStoreLocation with a
        // capital S.
        for (String property : List.of("bootstrapServers", "trustStoreLocation", "userName", "password")) {
            assertTrue(message.contains(property), property + " not in " + message);
        }
    }

    @Test
    void sourceTopicPatternTakesTopicPartitionAndKey() {
        // The record has topic "orders.eu-west", partition 3, offset 0, key "k.1" and value "v".
        final ConsumerRecord<String, String> record = new ConsumerRecord<>("orders.eu-west", 3, 0L, "k.1", "v");

        // With both flags off, the placeholders are substituted as they stand, keeping the dot and
        // hyphen.
        assertEquals("orders.eu-west/3",
            new DiffusionTopicGenerator("${topic}/${partition}", false, false).generate(record));
        // The second argument true turns the dot and hyphen in the Kafka topic into "/", giving
        // "orders/eu/west", while the key "k.1" keeps its dot.
        assertEquals("kafka/orders/eu/west/k.1/3",
            new DiffusionTopicGenerator("kafka/${topic}/${key}/${partition}", true, false).generate(record));
        // The third argument true splits the key instead, so "k.1" becomes "k/1"; null is accepted
        // for the second argument.
        assertEquals("fixed/k/1",
            new DiffusionTopicGenerator("fixed/${key}", null, true).generate(record));
    }

    @Test
    void sinkTopicPatternTakesTheDiffusionPath() {
        final SimpleKafkaSinkHandler<String> handler = new SimpleKafkaSinkHandler<>(
            null, null, producerSupplier, null, null, String.class);

        // "a/b" becomes the Kafka topic part "a.b", with "/" replaced by ".", in place of
        // ${topic}.
        assertEquals("diffusion.a.b", handler.create("a/b", "diffusion.${topic}"));
        // The result for "a/b" is cached by path alone, so a later call with a different pattern
        // returns the first result and the cache holds one entry.
        assertEquals("diffusion.a.b", handler.create("a/b", "ignored.${topic}"));
        assertEquals(1, handler.getKafkaTopicCacheSize());
    }

    @Test
    void avroValuesAreProducedInAvroBinaryEncoding() throws Exception {
        final Schema schema = SchemaBuilder.record("Price").fields()
            .requiredString("name").requiredDouble("value").endRecord();
        final GenericRecord price = new GenericData.Record(schema);
        price.put("name", "eur");
        price.put("value", 1.5);

        // The serializer class named by MessageType.AVRO is loaded by name and built with its
        // no-argument constructor.
        @SuppressWarnings("unchecked")
        final Serializer<Object> serializer = (Serializer<Object>) Class
            .forName(MessageType.AVRO.getSerializerClassName()).getDeclaredConstructor().newInstance();
        final byte[] bytes = serializer.serialize("t", price);

        // Decoding with a bare binary decoder and the same schema gives back an equal record, so
        // the serialised bytes must begin directly with the record's binary body.
        assertEquals(price, new GenericDatumReader<GenericRecord>(schema)
            .read(null, DecoderFactory.get().binaryDecoder(bytes, null)));
    }
}
