/*
 * Keeps the latest pause or resume status item for one service and builds the titles and
 * descriptions for those statuses. Each registration replaces the stored item, so only the most
 * recent state is kept. Registration and reading are synchronized on this object, so getStatusItem
 * sees the last item registered from any thread.
 */
package com.pridelia.gateway.services.source;

import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.operations.OperationsStatusRegister;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Service pause and resume operations statuses register.
 */
@ThreadSafe
public final class ServiceOperationsStatusRegister implements OperationsStatusRegister {

    final static String STATUS_TITLE_PAUSE = "Service paused";
    final static String STATUS_TITLE_RESUME = "Service resuming";
    final static String STATUS_DESC_PAUSE = "'%s' service is in paused state because of %s reason[s]";
    final static String STATUS_DESC_RESUME = "'%s' service is being resumed because of %s reason";
    /**
     * Null until the first pause or resume is registered.
     */
    @GuardedBy("this") private Gateway.StatusItem statusItem;
    private final String serviceName;

    public ServiceOperationsStatusRegister(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public synchronized void registerPauseStatus(Set<ServiceHandler.PauseReason> pauseReasons) {
        // Replaces any earlier item, including a resume status.
        this.statusItem = createPauseStatusItem(pauseReasons);
    }

    @Override
    public synchronized void registerResumeStatus(ServiceHandler.ResumeReason resumeReason) {
        this.statusItem = createResumedStatusItem(resumeReason);
    }

    @Override
    public synchronized Gateway.StatusItem getStatusItem() {
        return statusItem;
    }

    @Override
    public String createPauseStatusTitle() {
        return STATUS_TITLE_PAUSE;
    }

    @Override
    public String createResumeStatusTitle() {
        return STATUS_TITLE_RESUME;
    }

    @Override
    public String createPauseStatusDesc(Set<ServiceHandler.PauseReason> pauseReasons) {
        // The first placeholder is filled with the service name and the second with the toString
        // of the whole reason set, so several reasons appear in one description.
        return String.format(STATUS_DESC_PAUSE, serviceName, pauseReasons);
    }

    @Override
    public String createResumeStatusDesc(ServiceHandler.ResumeReason resumeReason) {
        // Only one resume reason is passed in, so unlike the pause description it names a single
        // reason.
        return String.format(STATUS_DESC_RESUME, serviceName, resumeReason);
    }
}
