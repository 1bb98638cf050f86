/*
 * The Kafka adapter started from its Runner against the in-process stand-in server and a real
 * Kafka broker.
 */
package com.pridelia.gateway.adapter.kafka;

import static com.pridelia.gateway.GatewayTestSupport.awaitValues;
import static com.pridelia.gateway.GatewayTestSupport.configuration;
import static com.pridelia.gateway.GatewayTestSupport.configure;
import static com.pridelia.gateway.GatewayTestSupport.open;
import static com.pridelia.gateway.GatewayTestSupport.shutdown;
import static com.pridelia.gateway.GatewayTestSupport.subscribe;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.stub.server.PubSubServer;

/**
 * Each job of the Kafka adapter, started with {@link Runner#main} and a configuration file whose
 * services take the broker from one shared Kafka cluster configuration. Needs a Kafka broker on
 * localhost:9092 (stubs/kafka-broker/start.sh).
 */
class KafkaAdapterEndToEndTest {

    private static final String BOOTSTRAP = "localhost:9092";

    @TempDir
    Path dir;

    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private PubSubServer server;
    private Session observer;

    @BeforeEach
    void setUp() throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", 9092), 1000);
        }
        catch (IOException ex) {
            throw new IllegalStateException("No Kafka broker at " + BOOTSTRAP + ": start stubs/kafka-broker/start.sh",
                ex);
        }
        server = new PubSubServer(0, Map.of("admin", "password"));
        observer = open(server);
    }

    @AfterEach
    void tearDown() throws Exception {
        shutdown();
        observer.close();
        server.close();
    }

    @Test
    void sourcePublishesStringAndJsonRecordsToThePatternsTopicsAndATombstoneRemovesOne() throws Exception {
        produce("str-" + run, "k1", "hello");
        produce("json-" + run, "k2", "{\"price\":42}");
        start(source("strings", "str-" + run, "STRING", "kafka/${topic}/${key}", "REMOVE_TOPIC"),
            source("jsons", "json-" + run, "JSON", "${topic}/${partition}", "IGNORE"));

        // Each record is published as JSON: its key, its value (parsed for JSON) and its partition
        final BlockingQueue<String> strings = subscribe(observer, "?kafka//", JSON.class, JSON::toJsonString);
        awaitValues(strings, 60,
            "kafka/str-" + run + "/k1={\"key\":\"k1\",\"value\":\"hello\",\"partition\":0}");
        awaitValues(subscribe(observer, "?json-" + run + "//", JSON.class, JSON::toJsonString), 60,
            "json-" + run + "/0={\"key\":\"k2\",\"value\":{\"price\":42},\"partition\":0}");

        // The strings service removes the topic of a record's key at its tombstone
        produce("str-" + run, "k1", null);
        awaitValues(strings, 60, "-kafka/str-" + run + "/k1 REMOVAL");
    }

    @Test
    void sourcePublishesTheHeadersOfARecordIncludingAHeaderWithoutAValue() throws Exception {
        final ProducerRecord<String, String> record = new ProducerRecord<>("hdr-" + run, "k1", "hello");
        record.headers().add("trace", "t1".getBytes(StandardCharsets.UTF_8)).add("marker", null);
        produce(record);
        start(source("headers", "hdr-" + run, "STRING", "kafka/${topic}/${key}", "IGNORE", "\"headers\": [\"$all\"], "));

        // A header without a value is published as null, and the record is not lost
        awaitValues(subscribe(observer, "?kafka//", JSON.class, JSON::toJsonString), 60,
            "kafka/hdr-" + run + "/k1={\"key\":\"k1\",\"value\":\"hello\",\"partition\":0,"
                + "\"headers\":{\"trace\":\"t1\",\"marker\":null}}");
    }

    @Test
    void sinkProducesEachValueToTheKafkaTopicItsPatternNames() throws Exception {
        start("{ \"serviceName\": \"orders\", \"serviceType\": \"KAFKA_SINK\", \"config\": {"
            + " \"sharedConfigName\": \"cluster\", \"framework\": { \"diffusionTopicSelector\": \"?orders//\" },"
            + " \"application\": { \"kafkaTopicPattern\": \"sink-" + run + ".${topic}\","
            + " \"valueType\": \"STRING\" } } }");

        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of(
            "bootstrap.servers", BOOTSTRAP,
            "group.id", "check-" + run,
            "auto.offset.reset", "earliest",
            "key.deserializer", StringDeserializer.class.getName(),
            "value.deserializer", StringDeserializer.class.getName()))) {
            consumer.subscribe(List.of("sink-" + run + ".orders.eur"));
            observer.feature(Topics.class).addAndSet("orders/eur", Diffusion.newTopicSpecification(TopicType.STRING),
                String.class, "1.5").get(10, TimeUnit.SECONDS);

            final List<ConsumerRecord<String, String>> records = new ArrayList<>();
            final long deadline = System.currentTimeMillis() + 60_000;
            while (records.isEmpty() && System.currentTimeMillis() < deadline) {
                consumer.poll(Duration.ofMillis(500)).forEach(records::add);
            }
            assertEquals(1, records.size());
            assertEquals("orders/eur", records.get(0).key());
            assertEquals("1.5", records.get(0).value());
        }
    }

    private static void produce(String topic, String key, String value) throws Exception {
        produce(new ProducerRecord<>(topic, key, value));
    }

    private static void produce(ProducerRecord<String, String> record) throws Exception {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of(
            "bootstrap.servers", BOOTSTRAP,
            "key.serializer", StringSerializer.class.getName(),
            "value.serializer", StringSerializer.class.getName()))) {
            producer.send(record).get(30, TimeUnit.SECONDS);
        }
    }

    private String source(String name, String topic, String valueType, String pattern, String tombstoneAction) {
        return source(name, topic, valueType, pattern, tombstoneAction, "");
    }

    private String source(String name, String topic, String valueType, String pattern, String tombstoneAction,
        String application) {
        return "{ \"serviceName\": \"" + name + "\", \"serviceType\": \"KAFKA_SOURCE\", \"config\": {"
            + " \"sharedConfigName\": \"cluster\", \"application\": { " + application
            + "\"kafkaTopics\": [\"" + topic + "\"],"
            + " \"keyType\": \"STRING\", \"valueType\": \"" + valueType + "\", \"consumerGroupId\": \"" + name + run
            + "\", \"diffusionTopicPattern\": \"" + pattern + "\", \"tombstoneAction\": \"" + tombstoneAction
            + "\", \"configuration\": { \"auto.offset.reset\": \"earliest\" } } } }";
    }

    /**
     * Writes the configuration file with the shared Kafka cluster configuration, the only place
     * that names the broker, and the services, and starts the adapter as its README command does.
     */
    private void start(String... services) throws Exception {
        configure(dir, configuration("kafka-e2e", server, "\"mode\": \"STATIC\"",
            "{ \"sharedConfigName\": \"cluster\", \"sharedConfigType\": \"KAFKA_CLUSTER\","
                + " \"config\": { \"application\": { \"bootstrapServers\": [\"" + BOOTSTRAP + "\"] } } }",
            services));
        Runner.main(new String[0]);
    }
}
