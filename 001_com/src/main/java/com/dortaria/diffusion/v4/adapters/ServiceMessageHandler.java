package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;

/**
 * Handles the service messages an endpoint receives.
 *
 * @param <E> the endpoint type
 */
public interface ServiceMessageHandler<E> {

    /**
     * Handle a service request, response or error.
     *
     * @param endpoint the endpoint the message arrived at
     * @param sender sends replies
     * @param message the message
     * @throws ParseMessageException if the message cannot be understood
     */
    void handleServiceMessage(E endpoint, Sender sender, ServiceMessage message) throws ParseMessageException;
}
