package com.dortaria.diffusion.client.features.control.topics.views;

import java.util.Set;

/**
 * A topic view: a named specification that maps source topics to reference topics.
 */
public interface TopicView {

    /**
     * @return the view name
     */
    String getName();

    /**
     * @return the view specification
     */
    String getSpecification();

    /**
     * @return the security roles of the session that created the view
     */
    Set<String> getRoles();
}
