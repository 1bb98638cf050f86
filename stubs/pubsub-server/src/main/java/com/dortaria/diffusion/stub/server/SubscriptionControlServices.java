/*
 * Stand-in for the publish/subscribe server: the subscription control services (subscribe and
 * unsubscribe another session, by its id or by a session filter). It is not the real server.
 */
package com.dortaria.diffusion.stub.server;

import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's subscription control services.
 */
@ThreadSafe
final class SubscriptionControlServices {

    SubscriptionControlServices(Services services, ServerState state) {
    }
}
