package com.dortaria.diffusion.io.nio;

import java.util.concurrent.CompletableFuture;

/**
 * Source of {@link NIOTaskControl}.
 *
 * @param <C> the type of control to return.
 * @param <H> the type of read handlers to switch to.
 */
interface TaskControlSource<C, H> {

    /**
     * Switch to a new read handler.
     *
     * @param handler to switch to
     * @return operation control
     */
    C switchHandler(H handler);

    /**
     * Switch to a read handler, but only after completion of the supplied task future.
     *
     * @param handler to switch to
     * @return operation control
     */
    C suspendedSwitchHandler(CompletableFuture<? extends H> handler);

    /**
     * Signal that this task is complete, but more managed read operations (such as writes on the same connector)
     * may still take place.
     *
     * @return operation control
     */
    C partial();

    /**
     * Signal all managed read operations for the same connector have now completed. No further read operations
     * will take place, but writes may still write data for those operations.
     *
     * @return operation control
     */
    C complete();

    /**
     * Signal all managed read operations for the same connector have now started to complete, once the supplied
     * future completes. No further read operations  will take place, but writes may still write data for those
     * operations.
     *
     * @return operation control
     */
    C suspendedComplete(CompletableFuture<?> done);

    /**
     * Close the connector and signal it is now DISCONNECTING.
     *
     * @return operation control
     */
    C close();

    /**
     * Perform no more reads but force the peer to complete with
     * any outstanding writes.
     *
     * @return operation control
     */
    C completeReverse();
}
