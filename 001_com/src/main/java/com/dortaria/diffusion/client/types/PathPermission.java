package com.dortaria.diffusion.client.types;

/**
 * Enumeration of permissions related to a topic or branch path.
 */
public enum PathPermission implements Permission {

    /**
     * Permission to view a path in the topic tree.
     */
    SELECT_TOPIC,

    /**
     * Permission to read values from all topics when a path fragment is
     * selected.
     */
    READ_TOPIC,

    /**
     * Permission to update a topic.
     */
    UPDATE_TOPIC,

    /**
     * Permission to modify topic properties.
     */
    MODIFY_TOPIC,

    /**
     * Permission to send messages to a message handler specified by a path.
     */
    SEND_TO_MESSAGE_HANDLER,

    /**
     * Permission to subscribe to the session feed when a path fragment is
     * selected.
     */
    SEND_TO_SESSION,

    /**
     * Permission to query obsolete events in a time series topic when a path
     * fragment is selected.
     */
    QUERY_OBSOLETE_TIME_SERIES_EVENTS,

    /**
     * Permission to edit events of any author on a time series topic when a
     * path fragment is selected.
     */
    EDIT_TIME_SERIES_EVENTS,

    /**
     * Permission to edit events, but only for events authored by that
     * session on a time series topic when a path fragment is selected.
     */
    EDIT_OWN_TIME_SERIES_EVENTS,

    /**
     * Permission to acquire lock when a path fragment is selected.
     */
    ACQUIRE_LOCK,

    /**
     * Permission to expose the branch through API.
     */
    EXPOSE_BRANCH,

    /**
     * Unknown permission.
     */
    UNKNOWN_PATH_PERMISSION
}
