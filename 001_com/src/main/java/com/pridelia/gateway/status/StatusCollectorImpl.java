package com.pridelia.gateway.status;

import com.pridelia.gateway.util.SelfCleaningMap;
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Status collector and register implementation.
 */
@ThreadSafe
public class StatusCollectorImpl implements StatusCollector {
  /**
   * Holds one entry per identifier; each new register call replaces the earlier one.
   */
  private final Map<String, Gateway.StatusItem> identifierToStatusItemMap = new SelfCleaningMap<>();

  /**
   * Not synchronized, unlike the other accessors, and it returns a copy so callers cannot change
   * the map.
   */
  @Override
  public List<Gateway.StatusItem> getStatuses() {
    return new ArrayList<>(identifierToStatusItemMap.values());
  }

  /**
   * Register status.
   *
   * @param identifier
   *          the status identifier
   * @param level
   *          the status level
   * @param title
   *          the status title
   * @param description
   *          the status description
   */
  protected final synchronized void register(
      String identifier,
      Gateway.StatusItem.Level level,
      String title,
      String description) {
    identifierToStatusItemMap.put(
        identifier,
        DiffusionGateway.newStatusItem(
            level,
            Instant.now(),
            title,
            description));
  }

  /**
   * Get status item.
   *
   * @param identifier
   *          the status identifier
   * @return status item
   */
  public final synchronized Gateway.StatusItem getStatusItem(String identifier) {
    return identifierToStatusItemMap.get(identifier);
  }

  /**
   * Clear status item.
   *
   * @param identifier
   *          the status identifier
   */
  public final synchronized void remove(String identifier) {
    identifierToStatusItemMap.remove(identifier);
  }
}
