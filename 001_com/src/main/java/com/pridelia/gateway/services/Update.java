package com.pridelia.gateway.services;

/**
 * A representation of a change.
 */
public interface Update {

    /**
     * @return the path of the change
     */
    String getPath();

    /**
     * @return the value of the change
     */
    Object getValue();
}
