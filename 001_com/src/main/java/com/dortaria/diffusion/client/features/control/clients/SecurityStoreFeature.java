package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.session.Feature;

import java.util.concurrent.CompletableFuture;

/**
 * Common parent of the features that update a security store of the server with scripts.
 */
public interface SecurityStoreFeature extends Feature {

    /**
     * Sends a script that updates the store.
     *
     * @param commandScript the script
     * @return a future that completes when the server has applied the script; it fails with a
     *         {@link com.dortaria.diffusion.client.features.ScriptException} if the script is
     *         rejected
     */
    CompletableFuture<?> updateStore(String commandScript);
}
