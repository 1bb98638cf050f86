package com.dortaria.diffusion.journal;

import java.util.Map;

/**
 * A journable object is one that can provide data to the journal upon request.
 *
 */
public interface Journable {

    /**
     * Get log context.
     *
     * @return log context
     */
    Map<String, Object> getJournableContext();
}
