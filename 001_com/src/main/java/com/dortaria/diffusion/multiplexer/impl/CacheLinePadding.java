package com.dortaria.diffusion.multiplexer.impl;

/**
 * Padding that keeps the fields of a subclass off the cache line of objects allocated before it,
 * reducing false sharing between threads.
 */
@SuppressWarnings("unused")
public abstract class CacheLinePadding {
    /**
     * Seven longs take 56 bytes. They are never read and only take up space.
     */
    private long p01, p02, p03, p04, p05, p06, p07;
}
