/*
 * Registers the protocol 14 serialiser for unsubscription notifications; all encoding logic is
 * inherited, and this class only supplies the table between wire codes and unsubscribe reasons.
 * Codes 0 to 5 pair one to one with six reasons, BRANCH_MAPPINGS is only written, and two reasons
 * have no code.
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
    spec = "protocol14-unsubscription-notification",
    valueType = UnsubscriptionNotification.class)
public final class Protocol14UnsubscriptionNotificationSerialiser extends AbstractUnsubscriptionNotificationSerialiser {

    /**
     * Constructor.
     */
    public Protocol14UnsubscriptionNotificationSerialiser() {
        // BRANCH_MAPPINGS is written as 4, the code UNKNOWN_UNSUBSCRIBE_REASON also uses, so a
        // notification sent with BRANCH_MAPPINGS is read back as UNKNOWN_UNSUBSCRIBE_REASON;
        // STREAM_CHANGE and SUBSCRIPTION_REFRESH are given no code at all.
        super(new EnumConverter.Builder<>(UnsubscribeReason.class)
            .bimap(0, REQUESTED)
            .bimap(1, CONTROL)
            .bimap(2, REMOVAL)
            .bimap(3, AUTHORIZATION)
            .bimap(4, UNKNOWN_UNSUBSCRIBE_REASON)
            .bimap(5, BACK_PRESSURE)
            .map(BRANCH_MAPPINGS, 4)
            .unmapped(STREAM_CHANGE)
            .unmapped(SUBSCRIPTION_REFRESH)
            .build());
    }

}
