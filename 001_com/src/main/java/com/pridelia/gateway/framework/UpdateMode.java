package com.pridelia.gateway.framework;

/**
 * The way a source service publishes updates to its Diffusion topics.
 */
public enum UpdateMode {

    /**
     * Each update sets the whole topic value; updates are published asynchronously.
     */
    SIMPLE,

    /**
     * Each update sets the whole topic value; updates to one topic are published one at a time,
     * in order.
     */
    SIMPLE_SYNC,

    /**
     * Updates are published through update streams, so only deltas are sent where possible.
     */
    STREAMING
}
