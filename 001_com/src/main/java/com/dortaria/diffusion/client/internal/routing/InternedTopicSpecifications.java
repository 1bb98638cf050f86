package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.WeakInternSet;

/**
 * Intern pool for topic specifications.
 *
 */
public final class InternedTopicSpecifications extends WeakInternSet<TopicSpecification> {
}
