package com.pridelia.gateway.status;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;

/**
 * Status register and collector interface.
 */
public interface StatusCollector {
  /**
   * Returns statuses.
   *
   * @return status items
   */
  List<Gateway.StatusItem> getStatuses();
}
