package com.pridelia.gateway.status;

import net.jcip.annotations.Immutable;

/**
 * Allows setting gateway service status on whether the Diffusion data update
 * was updates to the underlying data source successfully and published
 * on Diffusion topic.
 */
@Immutable
public final class HybridUpdatesStatusRegister extends SinkUpdatesStatusRegister {
  /**
   * The sink side statuses are inherited. Source side statuses are kept in this separate register,
   * so the two sets are recorded independently.
   */
  private final SourceUpdatesStatusRegister sourceUpdatesStatusRegister;

  /**
   * Constructs the {@link HybridUpdatesStatusRegister}.
   *
   * @param sourceUpdatesStatusRegister
   *          the {@link SourceUpdatesStatusRegister}
   */
  public HybridUpdatesStatusRegister(SourceUpdatesStatusRegister sourceUpdatesStatusRegister) {
    this.sourceUpdatesStatusRegister = sourceUpdatesStatusRegister;
  }

  /**
   * Be used to register success and error statuses.
   *
   * @return A {@link SourceUpdatesStatusRegister}
   */
  public SourceUpdatesStatusRegister getSourceUpdatesStatusRegister() {
    return sourceUpdatesStatusRegister;
  }
}
