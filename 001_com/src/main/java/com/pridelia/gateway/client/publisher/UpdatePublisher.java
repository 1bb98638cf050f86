package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.services.Update;

/**
 * Publishing component of {@link UpdateHandler}.
 * <p>
 * <b>Thread safety note:</b> Implementing class should ensure implementation is thread safe.
 * </p>
 */
public interface UpdatePublisher {

    /**
     * Executed by an {@link UpdateHandler} to publish {@link Update} to Diffusion topic.
     *
     * @param update {@link Update} to publish.
     */
    void publish(Update update);
}
