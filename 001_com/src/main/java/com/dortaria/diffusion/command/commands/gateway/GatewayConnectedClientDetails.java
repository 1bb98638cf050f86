/*
 * Holds the connection state reported for one gateway client: the active session ID, a set of
 * passive session IDs and the configuration mode, each of which may be null. Instances are plain
 * values compared field by field, which lets a decoded copy be checked against the original.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Concrete implementation of the {@link GatewayControl.ConnectedClientDetails} interface.
 *
 */
@Immutable
public final class GatewayConnectedClientDetails implements GatewayControl.ConnectedClientDetails {

    private final String activeSessionId;
    /**
     * The set is kept and returned as the same reference passed to the constructor, so equality
     * and hash code follow its current contents.
     */
    private final Set<String> passiveSessionIds;
    private final Gateway.ConfigurationMode configurationMode;

    /**
     * Constructor.
     * 
     * @param activeSessionId the session ID of the active connection
     * @param passiveSessionIds the session IDs of passive connections
     * @param configurationMode the configuration mode for the client
     */
    public GatewayConnectedClientDetails(String activeSessionId, Set<String> passiveSessionIds,
        Gateway.ConfigurationMode configurationMode) {
        this.activeSessionId = activeSessionId;
        this.passiveSessionIds = passiveSessionIds;
        this.configurationMode = configurationMode;
    }

    @Override
    public String getActiveSessionId() {
        return activeSessionId;
    }

    @Override
    public Set<String> getPassiveSessionIds() {
        return passiveSessionIds;
    }

    @Override
    public Gateway.ConfigurationMode getConfigurationMode() {
        return configurationMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayConnectedClientDetails)) {
            return false;
        }
        final GatewayConnectedClientDetails that = (GatewayConnectedClientDetails) o;
        // Objects.equals treats two nulls as equal, and set equality compares elements regardless
        // of Set class, so a decoded HashSet equals an original of another Set type holding the
        // same IDs; the mode is compared with ==, which also holds when both are null.
        return Objects.equals(activeSessionId, that.activeSessionId)
            && Objects.equals(passiveSessionIds, that.passiveSessionIds)
            && configurationMode == that.configurationMode;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal instances hash alike, and null fields
        // are accepted.
        return Objects.hash(activeSessionId, passiveSessionIds, configurationMode);
    }

    @Override
    public String toString() {
        return "activeSessionId=" + activeSessionId + ", passiveSessionIds=" + passiveSessionIds
            + ", configurationMode=" + configurationMode;
    }
}
