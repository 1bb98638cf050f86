package com.pridelia.gateway.status;

import net.jcip.annotations.ThreadSafe;

/**
 * Allows setting gateway service status on whether the update from Diffusion topic
 * was published successfully.
 */
@ThreadSafe
public class SinkUpdatesStatusRegister extends UpdatesStatusRegisterImpl {
  /**
   * Each template holds one %s, which is filled with the topic path.
   */
  static final String TITLE = "Sink data update";
  static final String SUCCESS_DESCRIPTION_TEMPLATE = "Update from Diffusion topic '%s' successfully published";
  static final String ERROR_DESCRIPTION_TEMPLATE = "Error occurred when publishing update from '%s' Diffusion topic";

  /**
   * Constructs the {@link SinkUpdatesStatusRegister}.
   */
  public SinkUpdatesStatusRegister() {
    super(TITLE, SUCCESS_DESCRIPTION_TEMPLATE, ERROR_DESCRIPTION_TEMPLATE);
  }
}
