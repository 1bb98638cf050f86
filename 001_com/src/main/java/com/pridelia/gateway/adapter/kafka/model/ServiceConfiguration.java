/*
 * Adds a null guard to the inherited meld and makes it public, so callers outside the package can
 * merge.
 */
package com.pridelia.gateway.adapter.kafka.model;

public class ServiceConfiguration extends KafkaClusterConfiguration {

    @Override
    public void meld(final KafkaClusterConfiguration thatKafkaClusterConfiguration) {
        if (thatKafkaClusterConfiguration == null) {
            return;
        }

        super.meld(thatKafkaClusterConfiguration);
    }
}
