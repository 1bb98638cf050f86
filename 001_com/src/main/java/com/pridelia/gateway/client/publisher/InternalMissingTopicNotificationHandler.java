package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.framework.MissingTopicNotification;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.StateHandler;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core class to handle missing topic notifications for a topic branch of a service.
 *
 * Received notifications are stored in a queue and passed, one at a time and asynchronously,
 * to the {@link MissingTopicNotificationHandler}, only while the service is ACTIVE.
 * Using a queue ensures that all notifications are handled once this service becomes active.
 */
@ThreadSafe
public final class InternalMissingTopicNotificationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(InternalMissingTopicNotificationHandler.class);

    private final ServiceDefinition serviceDefinition;
    private final String topicBranch;
    private final MissingTopicNotificationHandler missingTopicNotificationHandler;

    /**
     * The queue is unbounded, so notifications received while the service is inactive accumulate
     * until it becomes active again.
     */
    private final LinkedBlockingQueue<MissingTopicNotification> notificationQueue = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService scheduledExecutorService;
    private final StateHandler stateHandler;

    /**
     * True while a polled notification is being handled; guarded by this.
     */
    private boolean processing;

    InternalMissingTopicNotificationHandler(ServiceDefinition serviceDefinition,
                                            String topicBranch,
                                            MissingTopicNotificationHandler missingTopicNotificationHandler,
                                            ScheduledExecutorService scheduledExecutorService,
                                            StateHandler stateHandler) {
        this.serviceDefinition = serviceDefinition;
        this.topicBranch = topicBranch;
        this.missingTopicNotificationHandler = missingTopicNotificationHandler;
        this.scheduledExecutorService = scheduledExecutorService;
        this.stateHandler = stateHandler;
    }

    public ServiceDefinition getServiceDefinition() {
        return serviceDefinition;
    }

    public String getTopicBranch() {
        return topicBranch;
    }

    public MissingTopicNotificationHandler getMissingTopicNotificationHandler() {
        return missingTopicNotificationHandler;
    }

    /**
     * Method to add a missing topic notification to the queue and start processing queue
     * @param missingTopicNotification {@link MissingTopicNotification} instance to store in queue
     */
    public void addNotification(MissingTopicNotification missingTopicNotification) {

        // Only the enqueue is under the lock; process takes the lock again on its own.
        synchronized (this) {
            LOG.info("Received missing topic notification for {} in service {}", missingTopicNotification, serviceDefinition);
            this.notificationQueue.add(missingTopicNotification);
        }

        process();
    }


    /**
     * Method to trigger processing of the queue, e.g. once the service becomes active again.
     */
    public synchronized void resume() {
        process();
    }


    /**
     * Method to process notification from queue only if service is active,
     * and handled by thread from internal <code>ScheduledExecutorService</code>
     */
    private void process() {
        MissingTopicNotification missingTopicNotification;

        // Checking, state testing and polling happen under one lock so that two concurrent callers
        // cannot poll the same notification.
        synchronized (this) {
            if(processing || notificationQueue.isEmpty()) {
                return;
            }

            // On inactive state the notification stays queued, and resume has to be called for
            // processing to continue.
            if(!ServiceState.ACTIVE.equals(stateHandler.getState())) {
                LOG.info("Service {} is not active to process missing topic notifications. It will be processed, once service becomes active",
                       this.serviceDefinition);
                return;
            }
            missingTopicNotification = this.notificationQueue.poll();
            processing = true;
        }

        // The handler runs on the executor outside the lock, so a slow handler never blocks
        // addNotification or resume.
        this.scheduledExecutorService.submit(() -> {
            handle(missingTopicNotification);
        });
    }

    /**
     * Method to be invoked by instance of <code> ScheduledExecutorService</code>
     *
     * This method invokes <code>onMissingTopic</code> method with a polled missing topic notification,
     * and calls <code>process</code> method to dequeue another notification once the notification is processed.
     *
     * @param missingTopicNotification {@link MissingTopicNotification} instance dequeued from the queue
     */
    void handle(MissingTopicNotification missingTopicNotification) {
        LOG.debug("Handling missing topic notification for {} in service {}", missingTopicNotification, serviceDefinition);
        try {
            // The next notification is processed only after this one's future completes, either
            // normally or exceptionally.
            missingTopicNotificationHandler.onMissingTopic(missingTopicNotification).whenComplete((result, ex) -> {
                if(ex != null) {
                    LOG.error("Failed to process notification for {}", missingTopicNotification.getTopicPath());
                }
                this.processNext();
             });
        } catch (Exception ex) {
            LOG.error("Error occurred when handling missing topic notification for {} in service {}",
                    missingTopicNotification, serviceDefinition, ex);
            processNext();
        }
    }

    private void processNext() {
        synchronized (this) {
            processing = false;
        }
        process();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InternalMissingTopicNotificationHandler)) {
            return false;
        }
        InternalMissingTopicNotificationHandler that = (InternalMissingTopicNotificationHandler) o;
        // Identity is service plus topic branch, so two handlers for the same branch are equal
        // whatever their handler, executor or queue contents.
        return Objects.equals(serviceDefinition, that.serviceDefinition) &&
                Objects.equals(topicBranch, that.topicBranch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceDefinition, topicBranch);
    }

    int getNotificationCount() {
        return notificationQueue.size();
    }
}
