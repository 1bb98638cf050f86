package com.pridelia.gateway.status;

import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

/**
 * Allows setting gateway service status on whether initial value arrive in
 * response to topic subscription request.
 */
@ThreadSafe
public final class DiffusionSubscriptionStatusRegister extends StatusCollectorImpl {
  private static final String STATUS_TITLE = "Diffusion topic subscription";

  /**
   * Register success.
   *
   * @param serviceName
   *          the service name
   * @param description
   *          the status description
   */
  public void registerSuccess(String serviceName, String description) {
    // Entries are keyed by service name, so a later call for the same service replaces its
    // previous status, whether success or error.
    register(
        serviceName,
        Gateway.StatusItem.Level.GREEN,
        STATUS_TITLE,
        description);
  }

  /**
   * Register error.
   *
   * @param serviceName
   *          the service name
   * @param description
   *          the status description
   */
  public void registerError(String serviceName, String description) {
    // Failures are reported as AMBER, not RED, and share the success title so both replace the
    // same entry.
    register(
        serviceName,
        Gateway.StatusItem.Level.AMBER,
        STATUS_TITLE,
        description);
  }
}
