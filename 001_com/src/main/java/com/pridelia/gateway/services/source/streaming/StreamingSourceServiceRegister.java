/*
 * Registers streaming source services by handing StreamingSourceServiceFactory and the config and
 * secrets registers to ServiceRegister. It also supplies the one type-specific step: turning a
 * service's name, description, type name and core config into a StreamingSourceConfiguration.
 */
package com.pridelia.gateway.services.source.streaming;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.StreamingSourceConfiguration;
import com.pridelia.gateway.config.model.latest.StreamingSourceServiceCoreConfig;
import com.pridelia.gateway.services.ServiceRegister;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link ServiceRegister thread safe register} of {@link StreamingSourceService
 * streaming source services}.
 */
@ThreadSafe
public final class StreamingSourceServiceRegister extends ServiceRegister<StreamingSourceServiceCoreConfig> {

  /**
   * Constructor.
   * 
   * @param streamingSourceServiceFactory
   *          the {@link StreamingSourceServiceFactory}
   * @param configRegister
   *          the {@link ConfigRegister}
   * @param configSecretsRegister
   *          the {@link ConfigSecretsRegister}
   */
  public StreamingSourceServiceRegister(
      StreamingSourceServiceFactory streamingSourceServiceFactory,
      ConfigRegister configRegister,
      ConfigSecretsRegister configSecretsRegister) {
    super(streamingSourceServiceFactory, configRegister, configSecretsRegister);
  }

  @Override
  public ServiceConfiguration createServiceConfig(
      final String serviceName,
      final String serviceDesc,
      final String serviceType,
      StreamingSourceServiceCoreConfig sourceServiceConfig) {
    // Parameters map one to one onto builder fields: serviceType becomes serviceTypeName,
    // serviceDesc the description, and sourceServiceConfig the config. A new object is built on
    // every call.
    return StreamingSourceConfiguration.builder()
        .name(serviceName)
        .serviceTypeName(serviceType)
        .description(serviceDesc)
        .config(sourceServiceConfig)
        .build();
  }
}
