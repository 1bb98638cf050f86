package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.client.DiffusionClient;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Concrete implementation of {@link IncompatibleTopicExceptionHandler} for
 * {@link com.dortaria.diffusion.client.features.IncompatibleTopicException}
 *
 */
@ThreadSafe
public final class IncompatibleTopicExceptionHandlerImpl implements IncompatibleTopicExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(IncompatibleTopicExceptionHandlerImpl.class);

    private final DiffusionClient diffusionClient;

    /**
     * @param diffusionClient {@link DiffusionClient} wrapper instance
     */
    public IncompatibleTopicExceptionHandlerImpl(DiffusionClient diffusionClient) {
        this.diffusionClient = diffusionClient;
    }

    /**
     * Method to check if provided {@link IncompatibleTopicException} is permanent or not
     * by retrieving existing TopicSpecification from Diffusion server, and compare it with provided
     * topicSpecification that was used by publisher
     * @param path - Diffusion path for which update failed
     * @param topicSpecification - {@link TopicSpecification} used for this update
     * @return {@link CompletableFuture} which completes exceptionally if exception occurred during any attempt to determine the type of exception,
     *      or completes with null if exception is determined to be not permanent i.e. retries can be scheduled,
     *      otherwise it completes with {@link com.dortaria.diffusion.client.features.IncompatibleTopicException}
     */
    @Override
    public CompletableFuture<?> checkIfExceptionIsTransient(String path, TopicSpecification topicSpecification) {
        CompletableFuture<?> cf = new CompletableFuture<>();
        // The returned future is completed only from this callback, so callers wait for the fetch
        // of the existing topic.
        diffusionClient.fetch(path).whenComplete((result, ex) -> {
            if (ex != null) {
                LOG.info("Failed to fetch topic: {}", path);
                cf.completeExceptionally(ex);
                return;
            }

            // If no topic exists at the path, the conflict may have been transient, so retries are
            // allowed.
            if (result == null || result.isEmpty()) {
                cf.complete(null);
                return;
            }

            // Only the first fetched result is compared with the specification that was used.
            TopicSpecification actualTopicSpecification = result.results().get(0).specification();

            if (!hasCompatibleSpecification(actualTopicSpecification, topicSpecification)) {
                cf.completeExceptionally(
                        new IncompatibleTopicException("Topic '" + path + "' with different specification "
                                + actualTopicSpecification + " exists in server"));
                return;
            }

            // A topic with a compatible specification is still treated as a conflict unless it can
            // be tied to a previous session of this client.
            Optional<SessionId> oldSessionIdOp = diffusionClient.getOldSessionId();

            //If we don't have old session id, then we can continue with retries.
            if(!oldSessionIdOp.isPresent()) {
                cf.complete(null);
                return;
            }

            //If the removal clause refers to the old session, the topic was created by a previous
            //session of this client, so retries can continue.
            String removalClause = actualTopicSpecification.getProperties().get("REMOVAL");
            // The session id is matched by substring anywhere in the removal clause text.
            if(removalClause != null && removalClause.contains(oldSessionIdOp.get().toString())) {
                cf.complete(null);
                return;
            }

            cf.completeExceptionally(
                    new IncompatibleTopicException("Topic '" + path + "' with different specification "
                            + actualTopicSpecification + " exists in server"));
        });
        return cf;
    }

    private boolean hasCompatibleSpecification(TopicSpecification actualTopicSpecification, TopicSpecification topicSpecificationToUse) {
        // A topic created by another principal is always incompatible; one with no creator
        // property passes this check.
        String creatorOfTopic = actualTopicSpecification.getProperties().get("_CREATOR");
        if(creatorOfTopic != null && !creatorOfTopic.contains(this.diffusionClient.getPrincipal())) {
            return false;
        }

        // REMOVAL and _CREATOR are ignored because they can differ between sessions; only the
        // remaining specification must be equal.
        TopicSpecification actualTopicProperties = actualTopicSpecification.withoutProperties(
                "REMOVAL", "_CREATOR");
        return actualTopicProperties.equals(topicSpecificationToUse.withoutProperties("REMOVAL"));
    }
}
