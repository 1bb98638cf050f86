package com.dortaria.diffusion.client.features.control.topics;

/**
 * The reason that topic add operation failed.
 */
public enum TopicAddFailReason {
    /**
     * The topic already exists
     */
    EXISTS,

    /**
     * The topic already exists but with the wrong topic type or properties.
     *
     * @see #EXISTS_INCOMPATIBLE
     */
    EXISTS_MISMATCH,
    /**
     * An invalid topic name was supplied
     */
    INVALID_NAME,
    /**
     * An invalid topic details or specification was supplied
     */
    INVALID_DETAILS,
    /**
     * The client session did not have permission to add topics for the given
     * path
     */
    PERMISSIONS_FAILURE,
    /**
     * An unexpected error occurred whilst attempting to add a topic.
     */
    UNEXPECTED_ERROR,
    /**
     * The cluster repartitioned
     */
    CLUSTER_REPARTITION,
    /**
     * Topic limit reached
     */
    EXCEEDED_LICENSE_LIMIT,
    /**
     * The topic already exists and is incompatible in some way with the supplied values.
     */
    EXISTS_INCOMPATIBLE
}
