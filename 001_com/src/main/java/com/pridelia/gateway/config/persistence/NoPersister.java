package com.pridelia.gateway.config.persistence;

import net.jcip.annotations.Immutable;

/**
 * A {@link ConfigurationPersister} that keeps nothing.
 */
@Immutable
public final class NoPersister implements ConfigurationPersister {

    /**
     * Every call succeeds, and the argument is ignored whatever it is.
     */
    @Override
    public void persist(String rawConfiguration) {
        // nothing is kept
    }
}
