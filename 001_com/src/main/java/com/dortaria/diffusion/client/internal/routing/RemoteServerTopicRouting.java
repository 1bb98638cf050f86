package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;

import java.util.concurrent.CompletionStage;

/**
 * Topic routing of a session that a remote server holds, which the server asks about the removal
 * state of the topics it has routed.
 */
public interface RemoteServerTopicRouting {

    /**
     * Queries whether a topic has been removed.
     *
     * @param topicId the identifier of the topic
     * @return a stage that completes with the removal state of the topic
     */
    CompletionStage<TopicRemovalStateResponse> queryTopicRemovalState(int topicId);
}
