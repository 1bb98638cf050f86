package com.pridelia.gateway.adapter.kafka.model;

import java.util.regex.Pattern;

/**
 * The action to take when a Kafka tombstone (a {@link
 * org.apache.kafka.clients.consumer.ConsumerRecord} with a null value) is
 * consumed.
 */
public enum TombstoneAction {

    /**
     * Tombstones are ignored for this action, so asking it for a selector is a caller error and
     * throws.
     */
    IGNORE {
        @Override
        public String toTopicSelector(String diffusionTopicPath) {
            throw new IllegalStateException("IGNORE to topic selector should not be called");
        }
    },

    REMOVE_TOPIC {
        @Override
        public String toTopicSelector(String diffusionTopicPath) {
            return diffusionTopicPath;
        }
    },

    REMOVE_DESCENDANTS {
        @Override
        public String toTopicSelector(String diffusionTopicPath) {
            // The "?" prefix makes the selector a regular-expression path selector, and
            // Pattern.quote escapes regex characters in the path. A trailing "/" matches only the
            // topics beneath the path; for "orders/123" the selector is "?\Qorders/123\E/".
            return "?" + Pattern.quote(diffusionTopicPath) + "/";
        }
    },

    REMOVE_BRANCH {
        @Override
        public String toTopicSelector(String diffusionTopicPath) {
            // A trailing "//" matches the path itself and everything beneath it, giving
            // "?\Qorders/123\E//" for "orders/123".
            return "?" + Pattern.quote(diffusionTopicPath) + "//";
        }
    };

    /**
     * Returns the topic selector for the tombstone.
     * @param diffusionTopicPath the Diffusion topic path the tombstone's key
     * resolves to.
     * @return diffusionTopicPath for {@link #REMOVE_TOPIC} or the topic
     * selector for {@link #REMOVE_BRANCH} or {@link #REMOVE_DESCENDANTS}.
     * @throws IllegalStateException for {@link #IGNORE}.
     */
    public abstract String toTopicSelector(String diffusionTopicPath);
}
