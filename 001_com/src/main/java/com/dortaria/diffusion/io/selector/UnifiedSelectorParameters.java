package com.dortaria.diffusion.io.selector;

import net.jcip.annotations.Immutable;

/**
 * How a unified selector waits for keys. A negative select timeout means polling with
 * {@code selectNow()} and backing off while idle; otherwise {@code select(timeout)} is used. The
 * optimisation that replaces the selector's key set by reflection is only tried when the system
 * property {@code diffusion.selector.keyset_optimisation} is true, as recent runtimes refuse the
 * reflective access.
 */
@Immutable
public final class UnifiedSelectorParameters {

    /**
     * Read once when the class loads, so setting the property later has no effect. Only "true", in
     * any case, enables the optimisation.
     */
    private static final boolean KEY_SET_OPTIMISATION =
        Boolean.getBoolean("diffusion.selector.keyset_optimisation");

    /**
     * Poll with {@code selectNow()}.
     */
    public static final UnifiedSelectorParameters SELECT_NOW = new UnifiedSelectorParameters(-1L);

    private final long selectTimeout;

    private UnifiedSelectorParameters(long selectTimeout) {
        this.selectTimeout = selectTimeout;
    }

    /**
     * @param timeout the select timeout in milliseconds, positive
     * @return parameters selecting with the timeout
     */
    public static UnifiedSelectorParameters selectTimeout(long timeout) {
        // Zero is refused because select(0) blocks with no timeout. Negatives are kept for
        // SELECT_NOW.
        if (timeout <= 0) {
            throw new IllegalArgumentException("Timeout must be positive: " + timeout);
        }
        return new UnifiedSelectorParameters(timeout);
    }

    /**
     * @return the select timeout in milliseconds, negative for {@code selectNow()}
     */
    public long getSelectTimeout() {
        return selectTimeout;
    }

    /**
     * @return true if requests must wake the selector; never, as the selector wakes by itself
     *     within its timeout or back-off
     */
    public boolean useWakeup() {
        return false;
    }

    /**
     * @return true if the reflective key set optimisation is not to be tried
     */
    public boolean isKeySetOptimisationDisabled() {
        return !KEY_SET_OPTIMISATION;
    }

    @Override
    public String toString() {
        return "UnifiedSelectorParameters[selectTimeout=" + selectTimeout +
            ", keySetOptimisation=" + KEY_SET_OPTIMISATION + ']';
    }
}
