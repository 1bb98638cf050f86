package com.pridelia.gateway.status;

import net.jcip.annotations.ThreadSafe;

/**
 * Allows setting gateway service status on whether a source service updated
 * Diffusion topics successfully.
 */
@ThreadSafe
public final class SourceUpdatesStatusRegister extends UpdatesStatusRegisterImpl{
  static final String TITLE = "Diffusion topic update";
  static final String SUCCESS_DESCRIPTION_TEMPLATE = "' service updated Diffusion topic '%s'";
  static final String ERROR_DESCRIPTION_TEMPLATE = "' service failed to update Diffusion topic '%s'";

  /**
   * Constructs the {@link SourceUpdatesStatusRegister}.
   *
   * @param serviceName
   *            the service name
   */
  public SourceUpdatesStatusRegister(String serviceName) {
    // The templates begin with a closing quote, so the service name gets quoted. For example,
    // service "s1" and topic "a/b" give "'s1' service updated Diffusion topic 'a/b'".
    super(TITLE, "'" + serviceName + SUCCESS_DESCRIPTION_TEMPLATE, "'" + serviceName + ERROR_DESCRIPTION_TEMPLATE);
  }
}
