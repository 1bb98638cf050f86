/*
 * Interface for a check that sends this instance's configuration mode and identifier hash through
 * a session, with getters for both values.
 */
package com.pridelia.gateway.client;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.concurrent.CompletableFuture;

public interface InstanceValidator {

    byte[] getIdentifierHash();

    Gateway.ConfigurationMode getConfigurationMode();

    CompletableFuture<Gateway.GatewayValidationResponse> validate(final Session currentSession);
}
