/*
 * Registers the protocol 9 serialiser for unsubscription notifications, reusing the inherited
 * encoding with its own reason table. Codes 0 to 3 pair one to one with four reasons, including
 * AUTHORIZATION, and two newer reasons are folded onto CONTROL's code.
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
    spec = "protocol9-unsubscription-notification",
    valueType = UnsubscriptionNotification.class)
public final class Protocol9UnsubscriptionNotificationSerialiser extends AbstractUnsubscriptionNotificationSerialiser {

    /**
     * Constructor.
     */
    public Protocol9UnsubscriptionNotificationSerialiser() {
        // BACK_PRESSURE and BRANCH_MAPPINGS are written as 1, CONTROL's code, so either is read
        // back as CONTROL; STREAM_CHANGE, SUBSCRIPTION_REFRESH and UNKNOWN_UNSUBSCRIBE_REASON have
        // no code in this table.
        super(new EnumConverter.Builder<>(UnsubscribeReason.class)
            .bimap(0, REQUESTED)
            .bimap(1, CONTROL)
            .bimap(2, REMOVAL)
            .bimap(3, AUTHORIZATION)
            .map(BACK_PRESSURE, 1)
            .map(BRANCH_MAPPINGS, 1)
            .unmapped(STREAM_CHANGE)
            .unmapped(SUBSCRIPTION_REFRESH)
            .unmapped(UNKNOWN_UNSUBSCRIBE_REASON)
            .build());
    }

}
