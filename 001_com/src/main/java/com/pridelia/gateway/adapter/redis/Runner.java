package com.pridelia.gateway.adapter.redis;

import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.metrics.MetricsHandler;

/**
 * Runs the Redis adapter as a gateway application.
 */
public final class Runner
{

    /**
     * Private constructor, because the class only holds main.
     */
    private Runner()
    {
    }

    /**
     * Starts the gateway framework with the Redis adapter. The arguments are ignored: the
     * framework reads its own configuration.
     *
     * @param args the command line arguments
     */
    public static void main(final String[] args)
    {
        // The adapter gets the shared MetricsHandler instance rather than a new one.
        DiffusionGatewayFramework.start(new Adapter(MetricsHandler.INSTANCE));
    }
}
