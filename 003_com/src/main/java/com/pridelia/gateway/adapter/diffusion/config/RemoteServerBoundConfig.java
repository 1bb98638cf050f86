package com.pridelia.gateway.adapter.diffusion.config;

/**
 * Common interface for services that connect out to a remote server.
 */
public interface RemoteServerBoundConfig extends ServiceConfiguration, SharedConfig {
}
