/*
 * Defines how a pausable service reports its paused or resumed state as gateway status items.
 * Implementations supply the titles, the descriptions, the registration methods and the current
 * item. The defaults here build an AMBER item for a pause and a GREEN item for a resume.
 * getStatuses exposes whatever item getStatusItem currently returns.
 */
package com.pridelia.gateway.operations;

import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.status.StatusCollector;
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An instance that lets tracking and generation of statuses for any back end service with pausable-resumable states.
 *
 */
public interface OperationsStatusRegister extends StatusCollector {

    String createPauseStatusTitle();

    String createResumeStatusTitle();

    String createPauseStatusDesc(Set<ServiceHandler.PauseReason> pauseReasons);

    String createResumeStatusDesc(ServiceHandler.ResumeReason resumeReason);

    void registerPauseStatus(Set<ServiceHandler.PauseReason> pauseReasons);

    void registerResumeStatus(ServiceHandler.ResumeReason resumeReason);

    Gateway.StatusItem getStatusItem();

    /**
     * The timestamp comes from Instant.now() at call time, so it marks when this item is built.
     */
    default Gateway.StatusItem createPauseStatusItem(final Set<ServiceHandler.PauseReason> pauseReasons) {
        return DiffusionGateway.newStatusItem(
            Gateway.StatusItem.Level.AMBER,
            Instant.now(),
            createPauseStatusTitle(),
            createPauseStatusDesc(pauseReasons));
    }

    default Gateway.StatusItem createResumedStatusItem(final ServiceHandler.ResumeReason resumeReason) {
        return DiffusionGateway.newStatusItem(
            Gateway.StatusItem.Level.GREEN,
            Instant.now(),
            createResumeStatusTitle(),
            createResumeStatusDesc(resumeReason));
    }

    @Override
    default List<Gateway.StatusItem> getStatuses() {
        final Gateway.StatusItem statusItem = getStatusItem();
        // When there is no current item, the result is an empty list rather than a list holding
        // null. Otherwise the list holds exactly one item.
        return statusItem == null ? Collections.emptyList() : Collections.singletonList(statusItem);
    }
}
