package com.pridelia.gateway.cache;

import com.pridelia.gateway.framework.exceptions.GatewayFrameworkException;

import net.jcip.annotations.Immutable;

/**
 * An exception thrown when there is a failure while subscribing Diffusion topics for caches.
 */
@Immutable
public final class DiffusionValueCacheException extends GatewayFrameworkException {
    private static final long serialVersionUID = 8553508164999431154L;

    public DiffusionValueCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
