package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.services.Update;
import com.pridelia.gateway.status.UpdatesStatusRegister;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible to publish update to Diffusion and register publishing failures or success using {@link UpdatesStatusRegister}
 * Also, stores latest updates being sent to Diffusion, for every path
 *
 * <b>Note:</b> This class is thread-safe
 */
@ThreadSafe
public final class AsyncUpdatePublisher implements UpdatePublisher {

    private static final Logger LOG = LoggerFactory.getLogger(AsyncUpdatePublisher.class);

    private final UpdatesStatusRegister updatesStatusRegister;
    private final Map<String, SourceUpdate> pathToLastUpdateMap = new ConcurrentHashMap<>();

    /**
     * @param updatesStatusRegister - service used to register successful and failed
     * publishing request to Diffusion
     */
    public AsyncUpdatePublisher(UpdatesStatusRegister updatesStatusRegister) {
        this.updatesStatusRegister = updatesStatusRegister;
    }

    /**
     * Sends update to Diffusion asynchronously, and stores the latest update that was sent for every path
     * until it completes.
     * @param update - {@link Update} that captures source data and topic specification
     */
    @Override
    public void publish(Update update) {
        // The cast means only SourceUpdateImpl instances are accepted; any other Update type fails
        // with ClassCastException before anything is recorded.
        SourceUpdate sourceUpdate = ((SourceUpdateImpl)update);
        final String path = sourceUpdate.getPath();

        // The update is recorded before publishing so that isLastUpdate already sees it if the
        // publish fails and a retry is scheduled straight away.
        pathToLastUpdateMap.put(path, sourceUpdate);

        sourceUpdate.getCfToComplete().whenComplete((result, ex) -> {
            // The two-argument remove only deletes the entry if it is still this update, so a
            // newer update stored for the same path in the meantime is kept.
            pathToLastUpdateMap.remove(path, sourceUpdate);
            if(ex != null) {
                LOG.warn("Failed to publish to Diffusion topic '{}'", path, ex);
                updatesStatusRegister.registerError(path);
            } else {
                updatesStatusRegister.registerSuccess(path);
            }
        });

        if(LOG.isTraceEnabled()) {
            LOG.trace("Publishing update to Diffusion topic '{}' with topic specification: {}",
                path, sourceUpdate.getTopicSpecification());
        }

        // Publishing happens after the completion callback is attached, so even a synchronous
        // completion still updates the map and the status register.
        sourceUpdate.getPublishFunction().publish();
    }


    /**
     * Check for callers, if the update is the same as the last update for specified path.
     *
     * @param sourceUpdate - Update which is checked against the last update that was sent
     * @return a boolean representing whether last update sent to Diffusion and the update being checked is same or not.
     */
    public boolean isLastUpdate(SourceUpdate sourceUpdate) {
        SourceUpdate lastUpdate = pathToLastUpdateMap.get(sourceUpdate.getPath());
        // An absent entry means the path's last update already completed, so nothing can be the
        // latest and a retry is skipped.
        if(lastUpdate == null) {
            return false;
        }

        CompletableFuture<?> lastUpdateCf = lastUpdate.getCfToComplete();
        CompletableFuture<?> thisUpdateCf = sourceUpdate.getCfToComplete();
        // Updates are matched by their completion futures, which identify one publish attempt,
        // rather than by path or value.
        return lastUpdateCf.equals(thisUpdateCf);
    }

    int getPathToLastUpdateMapSize() {
        return pathToLastUpdateMap.size();
    }
}
