package com.pridelia.gateway.adapter.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridelia.gateway.adapter.kafka.consumer.CommonTopicPartitionOffsetStore;
import com.pridelia.gateway.adapter.kafka.consumer.KafkaConsumerRunnerSupplier;
import com.pridelia.gateway.adapter.kafka.model.SinkServiceConfiguration;
import com.pridelia.gateway.adapter.kafka.model.SourceServiceConfiguration;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.StreamingSourceHandler;
import com.pridelia.gateway.metrics.MetricsHandler;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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

/**
 * The source and sink services of {@link KafkaAdapterApplication} against a real Kafka broker
 * (stubs/kafka-broker/start.sh; another one with -Dkafka.bootstrap=HOST:PORT), with test doubles
 * in place of the session. Skipped when no broker is reachable.
 */
class KafkaBrokerJobsTest {

    private static final String BOOTSTRAP = System.getProperty("kafka.bootstrap", "localhost:9092");

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private final Map<String, Object> cluster = Map.of("bootstrapServers", List.of(BOOTSTRAP));
    private KafkaAdapterApplication application;

    @BeforeEach
    void setUp() throws Exception {
        final String[] hostPort = BOOTSTRAP.split(":");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 1000);
        }
        catch (IOException ex) {
            throw new IllegalStateException("No Kafka broker at " + BOOTSTRAP + ": start stubs/kafka-broker/start.sh", ex);
        }

        // Joined as Runner joins it.
        final CommonKafkaConfigSupplier commonKafkaConfigSupplier = new CommonKafkaConfigSupplier();
        application = new KafkaAdapterApplication(
            new KafkaConsumerRunnerSupplier(commonKafkaConfigSupplier, new CommonTopicPartitionOffsetStore()),
            null, null, null, null,
            new SourceServiceConfigValidator(objectMapper, SourceServiceConfiguration.class),
            new SinkServiceConfigValidator(objectMapper, SinkServiceConfiguration.class),
            objectMapper,
            new KafkaProducerSupplier(commonKafkaConfigSupplier),
            MetricsHandler.INSTANCE);
        application.initialize(new TestServices.Context());
        application.start().get();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (application != null) {
            application.stop().get();
        }
    }

    @Test
    void sourcePublishesStringAndJsonRecordsAndRemovesTopicOnTombstone() throws Exception {
        final String stringTopic = "src-string-" + run;
        final String jsonTopic = "src-json-" + run;
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of(
            "bootstrap.servers", BOOTSTRAP,
            "key.serializer", StringSerializer.class.getName(),
            "value.serializer", StringSerializer.class.getName()))) {
            producer.send(new ProducerRecord<>(stringTopic, "k1", "hello")).get();
            producer.send(new ProducerRecord<>(stringTopic, "k1", null)).get();
            producer.send(new ProducerRecord<>(jsonTopic, "k2", "{\"price\":42}")).get();
        }

        final TestServices.RecordingPublisher publisher = new TestServices.RecordingPublisher();
        final StreamingSourceHandler stringSource = application.addStreamingSource(
            new TestServices.Definition("string-source", Map.of(
                "kafkaTopics", List.of(stringTopic),
                "keyType", "STRING",
                "valueType", "STRING",
                "consumerGroupId", "string-" + run,
                "diffusionTopicPattern", "kafka/${topic}/${key}",
                "tombstoneAction", "REMOVE_TOPIC",
                "configuration", Map.of("auto.offset.reset", "earliest")), cluster),
            publisher, new TestServices.LastStatus());
        final StreamingSourceHandler jsonSource = application.addStreamingSource(
            new TestServices.Definition("json-source", Map.of(
                "kafkaTopics", List.of(jsonTopic),
                "keyType", "STRING",
                "valueType", "JSON",
                "consumerGroupId", "json-" + run,
                "configuration", Map.of("auto.offset.reset", "earliest")), cluster),
            publisher, new TestServices.LastStatus());
        stringSource.start().get();
        jsonSource.start().get();
        try {
            final List<Map.Entry<String, Object>> calls = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                final Map.Entry<String, Object> call = publisher.calls.poll(60, TimeUnit.SECONDS);
                assertNotNull(call, "calls so far: " + calls);
                calls.add(call);
            }
            final Map<String, Object> byPath = new HashMap<>();
            calls.forEach(call -> byPath.put(call.getKey(), call.getValue()));

            assertEquals("hello", ((ConsumerRecord<?, ?>) byPath.get("kafka/" + stringTopic + "/k1")).value());
            assertTrue(byPath.containsKey("-kafka/" + stringTopic + "/k1"), byPath.keySet().toString());
            final ConsumerRecord<?, ?> json = (ConsumerRecord<?, ?>) byPath.get(jsonTopic + "/0");
            assertEquals(42, ((JsonNode) json.value()).get("price").asInt());
        }
        finally {
            stringSource.stop().get();
            jsonSource.stop().get();
        }
    }

    @Test
    void sinkProducesEachUpdateToTheTopicItsPatternNames() throws Exception {
        final TestServices.LastStatus status = new TestServices.LastStatus();
        final SinkHandler<?> sink = application.addSink(
            new TestServices.Definition("sink", Map.of(
                "kafkaTopicPattern", "sink-" + run + ".${topic}",
                "valueType", "STRING"), cluster),
            null, status);
        assertEquals(String.class, sink.valueType());
        sink.start().get();
        try {
            @SuppressWarnings("unchecked")
            final SinkHandler<String> stringSink = (SinkHandler<String>) sink;
            stringSink.update("prices/eur", "1.5", null).get();
        }
        finally {
            sink.stop().get();
        }

        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of(
            "bootstrap.servers", BOOTSTRAP,
            "group.id", "check-" + run,
            "auto.offset.reset", "earliest",
            "key.deserializer", StringDeserializer.class.getName(),
            "value.deserializer", StringDeserializer.class.getName()))) {
            consumer.subscribe(List.of("sink-" + run + ".prices.eur"));
            final List<ConsumerRecord<String, String>> records = new ArrayList<>();
            final long deadline = System.currentTimeMillis() + 60_000;
            while (records.isEmpty() && System.currentTimeMillis() < deadline) {
                consumer.poll(Duration.ofMillis(500)).forEach(records::add);
            }
            assertEquals(1, records.size(), "last status: " + status.last);
            assertEquals("prices/eur", records.get(0).key());
            assertEquals("1.5", records.get(0).value());
        }
    }
}
