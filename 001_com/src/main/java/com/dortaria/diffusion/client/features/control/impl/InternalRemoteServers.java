/*
 * Extends RemoteServers with one asynchronous operation that registers a secondary acceptor for a
 * given URL and principal.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.concurrent.CompletableFuture;

/**
 * Internal extension of RemoteServers.
 */
public interface InternalRemoteServers extends RemoteServers {

    CompletableFuture<Void> registerSecondaryAcceptor(String url, String principal);

}
