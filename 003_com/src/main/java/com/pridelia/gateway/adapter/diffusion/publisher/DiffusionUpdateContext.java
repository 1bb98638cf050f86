/*
 * Carries the details of one update: the Diffusion topic it came from, plus the target topic and
 * the target topic's properties. The nested implementation only holds the three values given to
 * its package-private constructor.
 */
package com.pridelia.gateway.adapter.diffusion.publisher;

import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.UpdateContext;

public interface DiffusionUpdateContext extends UpdateContext {
    String getSourceDiffusionTopic();

    final class DiffusionUpdateContextImpl implements DiffusionUpdateContext {

        private final String sourceDiffusionTopic;
        private final String targetDiffusionTopic;
        private final TopicProperties targetTopicProperties;

        DiffusionUpdateContextImpl(
            String sourceDiffusionTopic,
            String targetDiffusionTopic,
            TopicProperties targetTopicProperties) {

            this.sourceDiffusionTopic = sourceDiffusionTopic;
            this.targetDiffusionTopic = targetDiffusionTopic;
            this.targetTopicProperties = targetTopicProperties;
        }

        /**
         * Answers with the target topic, not the source; the source is available only through
         * getSourceDiffusionTopic.
         */
        @Override
        public String getDiffusionTopic() {
            return targetDiffusionTopic;
        }

        @Override
        public TopicProperties getTopicProperties() {
            return targetTopicProperties;
        }

        @Override
        public String getSourceDiffusionTopic() {
            return sourceDiffusionTopic;
        }
    }

}
