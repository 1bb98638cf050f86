package com.pridelia.gateway.operations;

/**
 * Generic operation types which can be found on both source and sink services as well as at application level.
 *
 */
public enum OperationType {
    /**
     * Each enum name() is used as the operation name, so renaming a constant renames the remote
     * operation.
     */
    SHUTDOWN,
    PAUSE,
    RESUME
}
