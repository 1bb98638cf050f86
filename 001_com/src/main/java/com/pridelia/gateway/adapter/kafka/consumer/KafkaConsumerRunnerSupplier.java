/*
 * Builds a Kafka consumer for one source service and wraps it in a KafkaConsumerRunner together
 * with its collaborators. Deserializers are picked from the key and value message types. Consumer
 * settings come from fixed defaults, then common settings, then the service's own map, with auto
 * commit finally forced off. Each call to get creates a new consumer and a new offset handler
 * bound to it. Every offset handler shares the one CommonTopicPartitionOffsetStore given to this
 * supplier.
 */
package com.pridelia.gateway.adapter.kafka.consumer;

import com.pridelia.gateway.adapter.kafka.CommonKafkaConfigSupplier;
import com.pridelia.gateway.adapter.kafka.DeserializerClassNameMap;
import com.pridelia.gateway.adapter.kafka.DiffusionTopicGenerator;
import com.pridelia.gateway.adapter.kafka.consumer.publisher.PublisherDelegate;
import com.pridelia.gateway.adapter.kafka.metrics.ConsumerMetricsService;
import com.pridelia.gateway.adapter.kafka.model.MessageType;
import com.pridelia.gateway.adapter.kafka.model.SourceServiceConfiguration;
import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.StateHandler;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only final references and creates fresh objects per call, so concurrent get calls share
 * nothing mutable here beyond the two injected collaborators.
 */
@ThreadSafe
public final class KafkaConsumerRunnerSupplier {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaConsumerRunnerSupplier.class);
    /**
     * Forced last in getConfig so no supplied setting can turn on auto commit; offsets are
     * committed only through the runner's offset handler.
     */
    private static final boolean DEFAULT_ENABLE_AUTO_COMMIT_CONFIG_VALUE = false;

    /**
     * Sets Kafka's metadata.max.age.ms to one second, so metadata refreshes often and a regex
     * subscription notices newly created matching topics quickly.
     */
    private static final long DEFAULT_META_DATA_MAX_AGE = 1000L;

    private final CommonKafkaConfigSupplier commonKafkaConfigSupplier;
    private final CommonTopicPartitionOffsetStore commonTopicPartitionOffsetStore;

    public KafkaConsumerRunnerSupplier(CommonKafkaConfigSupplier commonKafkaConfigSupplier,
                                       CommonTopicPartitionOffsetStore commonTopicPartitionOffsetStore) {
        this.commonKafkaConfigSupplier = commonKafkaConfigSupplier;
        this.commonTopicPartitionOffsetStore = commonTopicPartitionOffsetStore;
    }

    public KafkaConsumerRunner get(MessageType keyType,
                                   MessageType valueType,
                                   SourceServiceConfiguration sourceServiceConfiguration,
                                   Publisher publisher,
                                   StateHandler stateHandler,
                                   ConsumerMetricsService metricsService,
                                   ServiceDefinition serviceDefinition) {
        Map<String, Object> configMap = getConfig(keyType, valueType, sourceServiceConfiguration);
        LOG.debug("Creating KafkaConsumers with config keys {}", configMap.keySet());
        KafkaConsumer<?, ?> kafkaConsumer = new KafkaConsumer<>(configMap);

        // A CustomPublisher gets the custom delegate and any other Publisher the default one, and
        // the offset handler receives the same consumer instance that the runner polls.
        return new KafkaConsumerRunner(kafkaConsumer,
                keyType,
                valueType,
                (publisher instanceof CustomPublisher ?
                        new PublisherDelegate.CustomPublisherDelegate((CustomPublisher)publisher) :
                        new PublisherDelegate.DefaultPublisherDelegate(publisher)),
                stateHandler,
                new ConsumerOffsetHandler(kafkaConsumer, commonTopicPartitionOffsetStore),
                new DiffusionTopicGenerator(sourceServiceConfiguration.getDiffusionTopicPattern(),
                        sourceServiceConfiguration.getCreateTopicHierarchy(), false),
                metricsService,
                serviceDefinition,
                sourceServiceConfiguration.getTombstoneAction(),
                sourceServiceConfiguration.getPollTimeoutMs());
    }

    @SuppressWarnings({"squid:S1199", "squid:S134"})
    Map<String, Object> getConfig(MessageType keyType, MessageType valueType, SourceServiceConfiguration sourceServiceConfiguration) {
        Map<String, Object> kafkaConsumerConfigMap = new HashMap<>();

        kafkaConsumerConfigMap.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
                DeserializerClassNameMap.getDeSerializer(keyType));
        kafkaConsumerConfigMap.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
                DeserializerClassNameMap.getDeSerializer(valueType));

        kafkaConsumerConfigMap.put(ConsumerConfig.GROUP_ID_CONFIG, sourceServiceConfiguration.getConsumerGroupId());
        kafkaConsumerConfigMap.put(ConsumerConfig.METADATA_MAX_AGE_CONFIG, DEFAULT_META_DATA_MAX_AGE);

        // Add common kafka config
        kafkaConsumerConfigMap.putAll(commonKafkaConfigSupplier.get(sourceServiceConfiguration));

        // Add connection specific config
        Map<String, Object> configurations = sourceServiceConfiguration.getConfiguration();
        // A null service map adds nothing, leaving the defaults and common settings in place.
        if (configurations != null) {
            kafkaConsumerConfigMap.putAll(configurations);
        }

        // Make sure that enable auto commit configuration is not set to true
        kafkaConsumerConfigMap.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, DEFAULT_ENABLE_AUTO_COMMIT_CONFIG_VALUE);

        return kafkaConsumerConfigMap;
    }
}
