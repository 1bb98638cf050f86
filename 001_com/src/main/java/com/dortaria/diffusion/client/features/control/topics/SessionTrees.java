package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A feature that allows the creation of session based topic trees.
 *
 * <p>Branches of a session tree are mapped to topic tree branches according to
 * branch mapping tables, selecting sessions by session filter.
 */
public interface SessionTrees extends Feature {
    /**
     * Push an updated branch mapping table to the server.
     *
     * @param branchMappingTable a table indicating mappings from the {@link
     * BranchMapping#getSessionFilter()} to the {@link BranchMapping#getTopicTreeBranch()}
     * @return Asynchronous result
     */
    CompletableFuture<?> putBranchMappingTable(BranchMappingTable branchMappingTable);

    /**
     * Lists the session tree branches that are represented by branch mapping tables.
     *
     * @return A list of session tree branches
     */
    CompletableFuture<List<String>> listSessionTreeBranchesWithMappings();

    /**
     * Returns the branch mapping table for the session tree at the given branch
     *
     * @param sessionTreeBranch the root branch of the session tree
     * @return a table indicating mappings from the {@link BranchMapping#getSessionFilter()} to
     * the {@link BranchMapping#getTopicTreeBranch()}
     */
    CompletableFuture<BranchMappingTable> getBranchMappingTable(String sessionTreeBranch);

    /**
     * A table describing how various paths should be mapped to a session tree from the session filter
     * to the corresponding topic tree branch.
     */
    interface BranchMappingTable {
        /**
         * The path within the session tree from which this mapping table is rooted.
         *
         * @return the path where this mapping table is rooted.
         */
        String getSessionTreeBranch();

        /**
         * The branch mappings from which topic tree branches will be included in a session tree.
         *
         * @return The branch mappings that are in this mapping table.
         */
        List<BranchMapping> getBranchMappings();

        /**
         * A builder for {@link BranchMappingTable}s
         */
        interface Builder {
            /**
             * Reset this builder.
             *
             * @return this
             */
            Builder reset();

            /**
             * Add a mapping to the sessions tree builder.
             *
             * <p>A branch mapping is a rule that defines how to map sessions (based on the
             * session filter) to a topic tree branch when building the session tree.
             *
             * @param sessionFilter  The session filter for this mapping
             * @param topicTreeBranch the topic tree branch to which the mapping applies
             * @return this
             */
            Builder addBranchMapping(String sessionFilter,
                String topicTreeBranch);

            /**
             * Materialize the branch mapping table
             *
             * @param sessionTreeBranch The path within the session tree from which this mapping table is rooted.
             * @return The branch mapping table.
             */
            BranchMappingTable create(String sessionTreeBranch);
        }
    }

    /**
     * Rule for session classifier tree
     */
    interface BranchMapping {
        /**
         * @return Session filter indicating what sessions should be included
         */
        String getSessionFilter();

        /**
         * @return Where in the tree sessions matching this filter should go.
         */
        String getTopicTreeBranch();
    }

    /**
     * An exception thrown when a branch mapping is not valid or malformed.
     */
    class InvalidBranchMappingException extends SessionException {
        /**
         * The fixed serialVersionUID keeps serialized forms of this exception compatible. Change
         * it only when the serialized form is meant to become incompatible.
         */
        private static final long serialVersionUID = -8177607860793468364L;

        /**
         * Constructor.
         *
         * @param message contextual message describing the exception
         */
        public InvalidBranchMappingException(String message) {
            // The message is the only state this exception carries. Callers learn what was wrong
            // with the mapping from this text alone.
            super(message);
        }
    }
}
