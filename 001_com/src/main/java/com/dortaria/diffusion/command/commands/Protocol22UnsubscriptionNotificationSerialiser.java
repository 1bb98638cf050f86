/*
 * Registers the protocol 22 serialiser for unsubscription notifications, reusing the inherited
 * encoding with its own reason table. Codes 0 to 6 each pair one to one with a reason in both
 * directions, so every coded reason round-trips unchanged.
 */
package com.dortaria.diffusion.command.commands;

import static com.dortaria.diffusion.client.features.Topics.UnsubscribeReason.AUTHORIZATION;
import static com.dortaria.diffusion.client.features.Topics.UnsubscribeReason.BACK_PRESSURE;
import static com.dortaria.diffusion.client.features.Topics.UnsubscribeReason.BRANCH_MAPPINGS;
import static com.dortaria.diffusion.client.features.Topics.UnsubscribeReason.CONTROL;
import static com.dortaria.diffusion.client.features.Topics.UnsubscribeReason.REMOVAL;
import static com.dortaria.diffusion.client.features.Topics.UnsubscribeReason.REQUESTED;
import static com.dortaria.diffusion.client.features.Topics.UnsubscribeReason.STREAM_CHANGE;
import static com.dortaria.diffusion.client.features.Topics.UnsubscribeReason.SUBSCRIPTION_REFRESH;
import static com.dortaria.diffusion.client.features.Topics.UnsubscribeReason.UNKNOWN_UNSUBSCRIBE_REASON;

import com.dortaria.diffusion.client.features.Topics.UnsubscribeReason;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Protocol {@link UnsubscriptionNotification} serialisation.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol22-unsubscription-notification",
    valueType = UnsubscriptionNotification.class)
public final class Protocol22UnsubscriptionNotificationSerialiser extends AbstractUnsubscriptionNotificationSerialiser {

    /**
     * Constructor.
     */
    public Protocol22UnsubscriptionNotificationSerialiser() {
        // BRANCH_MAPPINGS gets its own code 6 here, so it is read back as itself; STREAM_CHANGE
        // and SUBSCRIPTION_REFRESH remain without a code and have no wire value in this table.
        super(new EnumConverter.Builder<>(UnsubscribeReason.class)
            .bimap(0, REQUESTED)
            .bimap(1, CONTROL)
            .bimap(2, REMOVAL)
            .bimap(3, AUTHORIZATION)
            .bimap(4, UNKNOWN_UNSUBSCRIBE_REASON)
            .bimap(5, BACK_PRESSURE)
            .bimap(6, BRANCH_MAPPINGS)
            .unmapped(STREAM_CHANGE)
            .unmapped(SUBSCRIPTION_REFRESH)
            .build());
    }

}
