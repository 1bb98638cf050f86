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
 * Status register and collector to be used for registering status of update.
 */
@ThreadSafe
public class UpdatesStatusRegisterImpl implements UpdatesStatusRegister, StatusCollector {
  private final Map<String, Gateway.StatusItem> topicsToStatusItemMap = new SelfCleaningMap<>();
  // Keep maps of topics to descriptions to avoid repeated conversions from
  // topics to descriptions when updating the statuses frequently
  private final Map<String, String> topicToSuccessDescriptionMap = new SelfCleaningMap<>();
  private final Map<String, String> topicToErrorDescriptionMap = new SelfCleaningMap<>();
  private final String title;
  private final String successDescriptionTemplate;
  private final String errorDescriptionTemplate;

  /**
   * Constructs the {@link UpdatesStatusRegisterImpl}.
   *
   * @param title
   *          the status title
   * @param successDescriptionTemplate
   *          success description template
   * @param errorDescriptionTemplate
   *          error description template
   */
  protected UpdatesStatusRegisterImpl(String title, String successDescriptionTemplate,
      String errorDescriptionTemplate) {
    this.title = title;
    this.successDescriptionTemplate = successDescriptionTemplate;
    this.errorDescriptionTemplate = errorDescriptionTemplate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final synchronized List<Gateway.StatusItem> getStatuses() {
    return new ArrayList<>(topicsToStatusItemMap.values());
  }

  @Override
  public final synchronized void registerSuccess(String diffusionTopic) {
    topicsToStatusItemMap.put(diffusionTopic, DiffusionGateway.newStatusItem(
        Gateway.StatusItem.Level.GREEN,
        Instant.now(),
        title,
        topicToSuccessDescriptionMap.computeIfAbsent(diffusionTopic,
            x -> String.format(successDescriptionTemplate, diffusionTopic))));
  }

  @Override
  public final synchronized void registerError(String diffusionTopic) {
    topicsToStatusItemMap.put(diffusionTopic, DiffusionGateway.newStatusItem(
        Gateway.StatusItem.Level.AMBER,
        Instant.now(),
        title,
        topicToErrorDescriptionMap.computeIfAbsent(diffusionTopic,
            x -> String.format(errorDescriptionTemplate, diffusionTopic))));
  }

  /**
   * @return the size of {@code topicToSuccessDescriptionMap}
   */
  int getTopicToSuccessDescriptionMapCount() {
    return topicToSuccessDescriptionMap.size();
  }

  /**
   * @return the size of {@code topicToErrorDescriptionMap}
   */
  int getTopicToErrorDescriptionMapCount() {
    return topicToErrorDescriptionMap.size();
  }
}
