package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.session.Session;

/**
 * A factory for obtaining sessions to the Gateway framework.
 *
 * @see DiffusionGateway
 */
public interface GatewayFrameworkSessionFactory {

  /**
   * The prefix to the type used for gateway framework sessions.
   */
  String FRAMEWORK_TYPE_PREFIX = "$";

  /**
   * Open a new Gateway framework session.
   *
   * @return new session
   */
  Session openGatewayFramework();

}
