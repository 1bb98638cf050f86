package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeEventListener;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;

/**
 * Factory for {@link InternalSession}s.
 */
public interface InternalSessionFactory {

    /**
     * Create a new session.
     *
     * @param attributes session attributes
     * @param serviceRegistry service registry of inbound
     *        command services
     * @param sessionActivityMonitor session activity monitor
     * @param topicRouting topic routing
     * @param connectionHandshakeEventListener connection handshake event listener
     * @return the new session
     */
    InternalSession create(
        SessionAttributes attributes,
        MutableServiceRegistry serviceRegistry,
        SessionActivityMonitor sessionActivityMonitor,
        TopicRouting topicRouting,
        ConnectionHandshakeEventListener connectionHandshakeEventListener);

}
