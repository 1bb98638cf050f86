package com.pridelia.gateway.adapter.diffusion.mtn;

import com.pridelia.gateway.client.publisher.InternalMissingTopicNotificationHandler;
import com.pridelia.gateway.client.publisher.MissingTopicNotificationRequestHandler;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.StateHandler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register or remove a missing topic notification handler for a Diffusion topic branch.
 */
@NotThreadSafe
public final class MtnHandlerRegister {

    private static final Logger LOG = LoggerFactory.getLogger(MtnHandlerRegister.class);

    private final MissingTopicNotificationRequestHandler missingTopicNotificationRequestHandler;
    private final ServiceDefinition serviceDefinition;
    private final StateHandler stateHandler;
    private final String topicBranch;
    private final MissingTopicNotificationHandler mtnHandler;

    /**
     * Set only by a successful register(); null means there is no registration to resume or
     * remove.
     */
    private InternalMissingTopicNotificationHandler internalMtnHandler;

    /**
     * Constructor.
     *
     * @param missingTopicNotificationRequestHandler Handle to register missing topic notification requests
     * on the Diffusion server.
     * @param mtnHandler Missing topic notification handler for the topic branch {@code topicBranch}.
     * @param serviceDefinition Service definition, used to know which service is registering
     * missing topic notification requests.
     * @param stateHandler State handler passed on when registering the missing topic notification handler.
     * @param topicBranch Topic branch to register the missing topic notification handler for.
     */
    public MtnHandlerRegister(
            MissingTopicNotificationRequestHandler missingTopicNotificationRequestHandler,
            MissingTopicNotificationHandler mtnHandler,
            ServiceDefinition serviceDefinition,
            StateHandler stateHandler,
            String topicBranch) {
        this.missingTopicNotificationRequestHandler = missingTopicNotificationRequestHandler;
        this.serviceDefinition = serviceDefinition;
        this.stateHandler = stateHandler;
        this.topicBranch = topicBranch;
        this.mtnHandler = mtnHandler;
    }

    /**
     * Attempt to register the missing topic notification handler for the topic branch.
     * @return Completable future, completing when {@code mtnHandler} can
     * handle missing topic notifications for {@code topicBranch}
     */
    public CompletableFuture<?> register() {
        // A separate future is returned so that internalMtnHandler is assigned before callers see
        // completion.
        final CompletableFuture<?> responseCf = new CompletableFuture<>();

        missingTopicNotificationRequestHandler.handle(
            serviceDefinition,
            topicBranch,
            mtnHandler,
            stateHandler)
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.error("Failed to register missing topic notification handler for topic branch '{}'",
                        topicBranch,
                        ex);

                    // The cause is wrapped so that dependent stages receive a CompletionException.
                    responseCf.completeExceptionally(new CompletionException(ex));
                } else {
                    // This write happens on the completing thread without synchronization; the
                    // class is not thread safe.
                    internalMtnHandler = result;
                    responseCf.complete(null);
                }
            });

        return responseCf;
    }

    /**
     * Attempt to pause the handler if the pause reason is APPLICATION_ERROR,
     * removing the missing topic notification registration if {@link #register()} succeeded.
     * @param pauseReason The reason for the pause.
     * @return A future to signify the pausing has finished.
     */
    public CompletableFuture<?> pause(ServiceHandler.PauseReason pauseReason) {
        // Only an application error removes the registration. Other pause reasons leave it in
        // place, and resume() then only resumes the existing handler.
        if (ServiceHandler.PauseReason.APPLICATION_ERROR.equals(pauseReason)) {
            return removeMtnRegistration();
        }
        return CompletableFuture.completedFuture(null);
    }


    /**
     * Attempt to resume a paused service.
     * @param resumeReason The reason for the resume.
     * @return A future to signify the resume has finished.
     */
    public CompletableFuture<?> resume(ServiceHandler.ResumeReason resumeReason) {
        // Registers anew when there has never been a successful registration, or after application
        // recovery, since the APPLICATION_ERROR pause removed it. Otherwise the existing handler
        // is resumed.
        if (internalMtnHandler == null
            || ServiceHandler.ResumeReason.APPLICATION_RECOVERED.equals(resumeReason)) {
                return register();
        } else {
            internalMtnHandler.resume();
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Removes a missing topic notification registration.
     * @return Completable future, completing when the registration has been removed
     *         or there was no registration to remove.
     */
    public CompletableFuture<?> removeMtnRegistration() {
        // internalMtnHandler is not cleared after removal, so a later resume() with a reason other
        // than APPLICATION_RECOVERED calls resume on it.
        if (internalMtnHandler == null) {
            return CompletableFuture.completedFuture(null);
        } else {
            return missingTopicNotificationRequestHandler.removeMissingTopicNotificationRegistration(
                internalMtnHandler);
        }
    }


    /**
     * @return The class of the missing topic notification handler used by this missing topic notification register.
     */
    public Class<?> getMtnHandlerClazz() {
        return mtnHandler.getClass();
    }
}
