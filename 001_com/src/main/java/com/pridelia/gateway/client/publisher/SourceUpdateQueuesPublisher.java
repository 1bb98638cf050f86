/*
 * Runs the next queued SourceUpdate for a path and records its outcome. run polls the update,
 * attaches a callback to its future that registers success or error in updatesStatusRegister and
 * then calls scheduleNext for the path, and finally invokes the update's publish function.
 */
package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.status.UpdatesStatusRegister;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes {@link SourceUpdate}s in {@link UpdateQueuesPublisher}.
 */
@ThreadSafe
public final class SourceUpdateQueuesPublisher extends UpdateQueuesPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(SourceUpdateQueuesPublisher.class);

    private final UpdatesStatusRegister updatesStatusRegister;

    /**
     * Constructor
     *
     * @param scheduledExecutorService executor to schedule updates
     * @param updatesStatusRegister monitors status of updates
     */
    public SourceUpdateQueuesPublisher(ScheduledExecutorService scheduledExecutorService,
                                       UpdatesStatusRegister updatesStatusRegister) {
        super(scheduledExecutorService);
        this.updatesStatusRegister = updatesStatusRegister;
    }

    @Override
    protected void run(String path) {
        final SourceUpdate update = (SourceUpdateImpl) poll(path);
        assert update != null;

        // scheduleNext is called only from this callback, so run does not schedule the path's next
        // update until this update's future has completed, whether normally or exceptionally.
        update.getCfToComplete().whenComplete((result, ex) -> {
            if (ex != null) {
                LOG.warn("Failed to publish to Diffusion topic '{}'", path, ex);
                updatesStatusRegister.registerError(path);
            } else {
                updatesStatusRegister.registerSuccess(path);
            }
            scheduleNext(path);
        });

        LOG.trace("Publishing source update {} from queue", update);
        update.getPublishFunction().publish();
    }
}
