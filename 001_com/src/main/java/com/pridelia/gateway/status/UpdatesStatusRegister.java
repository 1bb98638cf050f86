package com.pridelia.gateway.status;

/**
 * Allows setting gateway service status on whether updates were successful.
 */
public interface UpdatesStatusRegister {
  /**
   * Registers a successful update on a Diffusion topic.
   *
   * @param diffusionTopic
   *          the Diffusion topic with relative path
   */
  void registerSuccess(String diffusionTopic);

  /**
   * Registers a failed update on a Diffusion topic.
   *
   * @param diffusionTopic
   *          the Diffusion topic with relative path
   */
  void registerError(String diffusionTopic);
}
