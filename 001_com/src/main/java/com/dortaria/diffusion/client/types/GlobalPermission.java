package com.dortaria.diffusion.client.types;

/**
 * Permissions that apply to the server as a whole rather than to a path.
 */
public enum GlobalPermission implements Permission {

    /**
     * Authenticate sessions by registering an authenticator.
     */
    AUTHENTICATE,

    /**
     * View sessions and their properties.
     */
    VIEW_SESSION,

    /**
     * Modify sessions, for example close them or change their properties.
     */
    MODIFY_SESSION,

    /**
     * Register handlers with the server.
     */
    REGISTER_HANDLER,

    /**
     * View the server's configuration and state.
     */
    VIEW_SERVER,

    /**
     * Control the server.
     */
    CONTROL_SERVER,

    /**
     * View the security policy.
     */
    VIEW_SECURITY,

    /**
     * Modify the security policy.
     */
    MODIFY_SECURITY,

    /**
     * A permission this library does not know, received from a newer server.
     */
    UNKNOWN_GLOBAL_PERMISSION,

    /**
     * Read topic views.
     */
    READ_TOPIC_VIEWS,

    /**
     * Create and remove topic views.
     */
    MODIFY_TOPIC_VIEWS
}
