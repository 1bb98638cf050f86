package com.dortaria.diffusion.command.client.v4.reconnect;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import net.jcip.annotations.Immutable;

/**
 * Gives up at once: the session closes when its connection is lost.
 */
@Immutable
public final class ImmediateAbortReconnectionStrategy implements ReconnectionStrategy {

    @Override
    public void performReconnection(ReconnectionAttempt reconnectionAttempt) {
        // Aborts on the calling thread; no attempt is ever started.
        reconnectionAttempt.abort();
    }
}
