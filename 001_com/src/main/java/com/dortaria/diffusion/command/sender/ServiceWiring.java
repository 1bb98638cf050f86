package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.conversation.ConversationSet;

/**
 * What outbound services need from a session: the locator of the server's services and the
 * conversations that pair requests with responses.
 */
public interface ServiceWiring {

    /**
     * @return the locator of the server's services
     */
    ServiceLocator getServiceLocator();

    /**
     * @return the conversations
     */
    ConversationSet getConversations();
}
