/*
 * Registers polling source services by handing a PollingSourceServiceFactory and the config and
 * secrets registers to the generic ServiceRegister. It supplies the single type-specific step:
 * turning a service's name, description, type name and core polling config into a
 * PollingSourceConfiguration.
 */
package com.pridelia.gateway.services.source.polling;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.model.latest.PollingSourceConfiguration;
import com.pridelia.gateway.config.model.latest.PollingSourceServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.services.ServiceRegister;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class PollingSourceServiceRegister extends ServiceRegister<PollingSourceServiceCoreConfig> {

  public PollingSourceServiceRegister(
      PollingSourceServiceFactory sourceServiceFactory,
      ConfigRegister configRegister,
      ConfigSecretsRegister configSecretsRegister
  ) {
    super(
        sourceServiceFactory,
        configRegister,
        configSecretsRegister
    );
  }

  @Override
  public ServiceConfiguration createServiceConfig(
      final String serviceName,
      final String serviceDesc,
      final String serviceTypeName,
      final PollingSourceServiceCoreConfig pollingSourceServiceConfig
  ) {
    // A new configuration is built on every call, with no checks here; each argument is passed to
    // the builder unchanged.
    return PollingSourceConfiguration.builder()
        .name(serviceName)
        .serviceTypeName(serviceTypeName)
        .description(serviceDesc)
        .config(pollingSourceServiceConfig)
        .build();
  }

}
