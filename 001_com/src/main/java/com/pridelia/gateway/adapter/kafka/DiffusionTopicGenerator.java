package com.pridelia.gateway.adapter.kafka;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Generates the Diffusion topic path a consumed Kafka record is published to, from a pattern in
 * which {@code ${topic}}, {@code ${partition}} and {@code ${key}} are replaced by the record's
 * Kafka topic, partition and key. For example the pattern
 * {@code diffusion/${topic}/${key}/${partition}} gives {@code diffusion/sampleTopic/key/0} for a
 * record of topic {@code sampleTopic}, key {@code key} and partition 0.
 */
@Immutable
public final class DiffusionTopicGenerator {

    static final String TOPIC_HOLDER = "${topic}";
    static final String PARTITION_HOLDER = "${partition}";
    static final String KEY_HOLDER = "${key}";

    /**
     * The characters Kafka allows in names besides letters and digits; they become topic path
     * separators when a hierarchy is asked for.
     */
    private static final Pattern HIERARCHY_CHARACTERS = Pattern.compile("[._-]");

    private final String pattern;
    private final boolean createTopicHierarchy;
    private final boolean createKeyHierarchy;

    /**
     * Constructor.
     *
     * @param pattern the Diffusion topic pattern
     * @param createTopicHierarchy if true, '.', '-' and '_' in the Kafka topic name become '/';
     *        null means false
     * @param createKeyHierarchy if true, '.', '-' and '_' in the record key become '/'
     */
    public DiffusionTopicGenerator(String pattern, Boolean createTopicHierarchy, boolean createKeyHierarchy) {
        this.pattern = pattern;
        // A null Boolean means no topic hierarchy.
        this.createTopicHierarchy = Boolean.TRUE.equals(createTopicHierarchy);
        this.createKeyHierarchy = createKeyHierarchy;
    }

    /**
     * Generates the Diffusion topic path of a record.
     *
     * @param record the consumed record
     * @return the Diffusion topic path
     */
    public String generate(ConsumerRecord<?, ?> record) {
        String path = pattern;
        // Each step works on the text the step before produced, and replace substitutes every
        // occurrence of its placeholder.
        if (path.contains(TOPIC_HOLDER)) {
            path = path.replace(TOPIC_HOLDER, hierarchy(record.topic(), createTopicHierarchy));
        }
        if (path.contains(PARTITION_HOLDER)) {
            // Partition numbers hold none of the hierarchy characters, so they are never split.
            path = path.replace(PARTITION_HOLDER, String.valueOf(record.partition()));
        }
        if (path.contains(KEY_HOLDER)) {
            // A null key gives the text "null", so a tombstone without a key still has a path.
            path = path.replace(KEY_HOLDER, hierarchy(keyText(record.key()), createKeyHierarchy));
        }
        return path;
    }

    private static String hierarchy(String name, boolean create) {
        // The pattern matches '.', '_' and '-', each character on its own. For example,
        // "orders.eu-west_1" becomes "orders/eu/west/1", and "a..b" becomes "a//b".
        return create ? HIERARCHY_CHARACTERS.matcher(name).replaceAll("/") : name;
    }

    private static String keyText(Object key) {
        // Byte keys are read as UTF-8 text rather than printed as an array reference.
        return key instanceof byte[] ? new String((byte[]) key, StandardCharsets.UTF_8) : String.valueOf(key);
    }
}
