package com.pridelia.gateway.util;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Utility to emit a warning when the configured number of services exceeds
 * the configured thread pool size.
 * <p>
 * Instances of this class are thread-safe.
 */
@ThreadSafe
public final class ServiceThreadPoolWarning {

    private ServiceThreadPoolWarning() {
    }

    /**
     * Emit a warning if the configured service count is greater than the
     * configured thread pool size.
     *
     * @param log the logger for the source or hybrid service
     * @param serviceCount the number of services configured
     * @param threadPoolSize the thread pool size (may be null if a default is used)
     */
    public static void warnIfServiceCountExceedsThreadPoolSize(Logger log, int serviceCount, Integer threadPoolSize) {
        // A null pool size means a default is used that is not known here, so no comparison is
        // made and nothing is logged.
        if (threadPoolSize != null && serviceCount > threadPoolSize) {
            log.warn("{} services are configured but the thread pool size is only {}. "
                    + "Services beyond the pool size may never subscribe, and do so silently - "
                    + "they are reported as running while receiving no data. "
                    + "Increase 'threadPoolSize' to at least the number of services.",
                serviceCount, threadPoolSize);
        }
    }
}
