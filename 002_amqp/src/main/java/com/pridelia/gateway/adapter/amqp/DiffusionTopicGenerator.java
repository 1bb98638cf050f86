package com.pridelia.gateway.adapter.amqp;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contract for generating Diffusion topic for a consumed message.
 */
public interface DiffusionTopicGenerator {

    /**
     * The pattern to identify keys in a configured topic template.
     * <p>
     * In the configured topic template, the property keys are specified in the format ${propertyKey} along with the
     * static part of the topic. This is helpful for generating the Diffusion topic for each message dynamically based
     * on its property values.
     */
    Pattern JMS_PROPERTY_KEY_PATTERN = Pattern.compile("\\$\\{([a-zA-Z-_]+)\\}");

    /**
     * Gets the Diffusion topic for the supplied message
     *
     * @param message
     *     the message consumed from the broker
     * @return The Diffusion topic
     */
    String getDiffusionTopic(Message message);

    /**
     * This class represents a static topic specified in the configuration.
     *
     */
    final class StaticDiffusionTopicGenerator implements DiffusionTopicGenerator {

        private final String diffusionTopic;

        /**
         * Creates a {@code StaticDiffusionTopicGenerator}
         *
         * @param diffusionTopicTemplate the topic.
         */
        public StaticDiffusionTopicGenerator(String diffusionTopicTemplate) {
            this.diffusionTopic = diffusionTopicTemplate;
        }

        @Override
        public String getDiffusionTopic(Message message) {
            return diffusionTopic;
        }
    }

    /**
     * This class represents a dynamic Diffusion topic configured with property keys that is resolved for each message.
     *
     */
    final class DynamicDiffusionTopicGenerator implements DiffusionTopicGenerator {

        private final String diffusionTopicTemplate;
        private final Map<String, String> propertyKeyToPatternMap = new HashMap<>();

        /**
         * Creates a {@code DynamicDiffusionTopicGenerator}
         *
         * @param diffusionTopicTemplate the dynamic topic.
         */
        public DynamicDiffusionTopicGenerator(String diffusionTopicTemplate) {
            this.diffusionTopicTemplate = diffusionTopicTemplate;
            Matcher matcher = JMS_PROPERTY_KEY_PATTERN.matcher(diffusionTopicTemplate);
            while (matcher.find()) {
                String propertyKey = matcher.group(1);
                // Duplicate placeholders collapse into one map entry; the String.replace below
                // replaces every occurrence anyway.
                propertyKeyToPatternMap.put(propertyKey, matcher.group(0));
            }
        }

        @Override
        public String getDiffusionTopic(Message message) {
            // Each placeholder is swapped in turn for the message property. For example
            // "a/${x}/${y}" with x="1", y="2" gives "a/1/2". Any missing or empty property stops
            // the whole topic generation.
            return propertyKeyToPatternMap.entrySet().stream().reduce(
                diffusionTopicTemplate,
                (topic, entry) -> topic.replace(
                    entry.getValue(),
                    getMessageProperty(message, entry.getKey())
                ),
                (updatedTopic, entry) -> entry);
        }

        /**
         * Retrieves the value of the property from the supplied message.
         *
         * @param message
         *     the AMQP message
         * @param property
         *     the key that is defined in the message
         * @return the value of the property
         */
        private String getMessageProperty(Message message, String property) {
            try {
                String propertyValue = message.getStringProperty(property);
                // A missing or empty value is rejected, so a placeholder never turns into an empty
                // topic segment.
                if (propertyValue == null) {
                    throw new DiffusionTopicGenerationException(
                        "Property '" + property + "' not found in the supplied message");
                } else if (propertyValue.isEmpty()) {
                    throw new DiffusionTopicGenerationException(
                        "Value of the property '" + property + "' is empty in the supplied message");
                }
                return propertyValue;
            } catch (JMSException ex) {
                throw new DiffusionTopicGenerationException(
                    "Failed to retrieve the value of property " + " '" + property
                        + "' from the supplied message", ex);
            }
        }
    }
}
