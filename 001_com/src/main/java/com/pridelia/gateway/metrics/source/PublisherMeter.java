package com.pridelia.gateway.metrics.source;

/**
 * Provides methods for recording Diffusion topic publishing metrics.
 */
public interface PublisherMeter {

	/**
	 * Names without "topic" are service-wide totals; names with "topic" are per-topic series
	 * tagged with the topic path.
	 */
	static final String CREATED_TOPICS_TOTAL = "gateway.diffusion.created.topics.total";
	static final String PUBLISH_REQUEST_TOTAL = "gateway.diffusion.publish.request.total";
	static final String PUBLISH_SUCCESS_TOTAL = "gateway.diffusion.publish.success.total";
	static final String PUBLISH_FAILURE_TOTAL = "gateway.diffusion.publish.failure.total";
	static final String PUBLISH_DURATION = "gateway.diffusion.publish.duration";

	static final String TOPIC_PUBLISH_REQUEST_TOTAL = "gateway.diffusion.topic.publish.request.total";
	static final String TOPIC_PUBLISH_SUCCESS_TOTAL = "gateway.diffusion.topic.publish.success.total";
	static final String TOPIC_PUBLISH_FAILURE_TOTAL = "gateway.diffusion.topic.publish.failure.total";
	static final String TOPIC_PUBLISH_DURATION = "gateway.diffusion.topic.publish.duration";

	/**
	 * Patch metrics exist only per topic; there is no service-wide patch total.
	 */
	static final String TOPIC_PATCH_REQUEST_TOTAL = "gateway.diffusion.topic.patch.request.total";
	static final String TOPIC_PATCH_SUCCESS_TOTAL = "gateway.diffusion.topic.patch.success.total";
	static final String TOPIC_PATCH_FAILURE_TOTAL = "gateway.diffusion.topic.patch.failure.total";
	static final String TOPIC_PATCH_DURATION = "gateway.diffusion.topic.patch.duration";

	/**
	 * Remove metrics are service-wide only and carry no topic tag.
	 */
	static final String REMOVE_REQUEST_TOTAL = "gateway.diffusion.remove.request.total";
	static final String REMOVE_SUCCESS_TOTAL = "gateway.diffusion.remove.success.total";
	static final String REMOVE_FAILURE_TOTAL = "gateway.diffusion.remove.failure.total";
	static final String REMOVE_DURATION = "gateway.diffusion.remove.duration";
	/**
	 * Counts topics removed, not remove requests; one request can add many.
	 */
	static final String REMOVE_TOPICS_REMOVED_TOTAL = "gateway.diffusion.remove.topics.removed.total";

	/**
	 * Increment Diffusion topics created total by 1.
	 */
	void incrementCreatedTopicTotalCounter();

	/**
	 * Increment topic specific + total Diffusion publish request by 1.
	 * 
	 * @param topic The Diffusion topic publish request occurred on.
	 */
	void incrementPublishRequestTotalCounter(String topic);

	/**
	 * Increment topic specific + total Diffusion publish successes by 1.
	 * 
	 * @param topic The topic the successful update occurred on.
	 */
	void incrementPublishSuccessTotalCounter(String topic);

	/**
	 * Increment topic specific + total Diffusion publish failures by 1.
	 * 
	 * @param topic The topic the failed update occurred on.
	 * @param ex    The cause of the failed update.
	 */
	void incrementPublishFailureTotalCounter(String topic, Throwable ex);

	/**
	 * Record topic specific + total Diffusion Publish duration.
	 * 
	 * @param topic          The topic the publish occurred on.
	 * @param durationMillis The duration of the publish.
	 */
	void recordPublishDurationTimer(String topic, long durationMillis);

	/**
	 * Increment Diffusion patch request total.
	 * 
	 * @param topic The Diffusion topic publish request occurred on.
	 */
	void incrementPatchRequestTotalCounter(String topic);

	/**
	 * Increment total Diffusion patch success total.
	 * 
	 * @param topic The topic the successful update occurred on.
	 */
	void incrementPatchSuccessTotalCounter(String topic);

	/**
	 * Increment total Diffusion patch failure total.
	 * 
	 * @param topic The topic the failed update occurred on.
	 * @param ex    The cause of the failed update.
	 */
	void incrementPatchFailureTotalCounter(String topic, Throwable ex);

	/**
	 * Record topic specific diffusion patch duration.
	 * 
	 * @param topic          The topic the diffusion patch occurred on.
	 * @param durationMillis The duration of the publish process.
	 */
	void recordPatchDurationTimer(String topic, long durationMillis);

	/**
	 * Increment total Diffusion remove request total.
	 */
	void incrementRemoveRequestTotalCounter();

	/**
	 * Increment remove success total by 1.
	 */
	void incrementRemoveSuccessTotalCounter();

	/**
	 * Increment remove failure total by 1.
	 * 
	 * @param ex The cause of the remove method failure.
	 */
	void incrementRemoveFailureTotalCounter(Throwable ex);

	/**
	 * Record topics remove operation duration.
	 * 
	 * @param durationMillis The duration of the topics remove.
	 */
	void recordRemoveDurationTimer(long durationMillis);

	/**
	 * Count total topics removed.
	 * 
	 * @param removedCount The number of topics removed in the remove method.
	 */
	void incrementRemoveTopicsRemovedTotalCounter(int removedCount);

}
