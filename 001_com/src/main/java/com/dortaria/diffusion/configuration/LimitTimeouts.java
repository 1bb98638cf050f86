package com.dortaria.diffusion.configuration;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

/**
 * Keeps configured timeouts within range. A timeout above the maximum (system property
 * {@code diffusion.timeout.maximum}, in milliseconds, default one hour) is reduced to the
 * maximum, with a warning.
 */
public final class LimitTimeouts {

    private static final Logger LOG = I18nLogger.getLogger(LimitTimeouts.class);

    /**
     * The largest timeout allowed, in milliseconds.
     */
    public static final int MAXIMUM_TIMEOUT = Integer.getInteger("diffusion.timeout.maximum", 3600000);

    private LimitTimeouts() {
    }

    /**
     * @param name what the timeout is for, for the warning
     * @param timeout the timeout in milliseconds
     * @return the timeout, limited to the maximum
     * @throws IllegalArgumentException if the timeout is negative
     */
    public static int limitTimeout(String name, long timeout) {
        // Zero is accepted; only negative timeouts are rejected.
        if (timeout < 0) {
            throw new IllegalArgumentException("Invalid " + name + ": " + timeout);
        }
        if (timeout > MAXIMUM_TIMEOUT) {
            LOG.warn("CONFIGURATION_TIMEOUT_LIMITED", name, timeout, MAXIMUM_TIMEOUT);
            return MAXIMUM_TIMEOUT;
        }
        // The cast cannot lose bits: timeout now lies between 0 and MAXIMUM_TIMEOUT, which is an
        // int.
        return (int) timeout;
    }
}
