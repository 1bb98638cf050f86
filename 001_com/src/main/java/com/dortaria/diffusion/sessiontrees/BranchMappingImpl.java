package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;

import net.jcip.annotations.Immutable;

/**
 * A basic implementation of a branch mapping.
 */
@Immutable
public class BranchMappingImpl implements SessionTrees.BranchMapping {

    private final String sessionFilter;
    private final String topicTreeBranch;

    /**
     * Constructor.
     *
     * @param sessionFilter the session filter
     * @param topicTreeBranch the topic tree branch for the filter
     */
    public BranchMappingImpl(String sessionFilter, String topicTreeBranch) {
        this.sessionFilter = sessionFilter;
        this.topicTreeBranch = topicTreeBranch;
    }

    /**
     * @return the session filter.
     */
    @Override
    public final String getSessionFilter() {
        return sessionFilter;
    }

    /**
     * @return the topic tree branch associated with the session filter.
     */
    @Override
    public final String getTopicTreeBranch() {
        return topicTreeBranch;
    }

    /**
     * A null filter or branch throws NullPointerException here, in equals and in hashCode.
     */
    @Override
    public final int hashCode() {
        int result = sessionFilter.hashCode();
        result = 31 * result + topicTreeBranch.hashCode();
        return result;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares against any BranchMapping implementation, not only this class. The methods are
        // final so that subclasses cannot break symmetry.
        if (!(o instanceof SessionTrees.BranchMapping)) {
            return false;
        }
        SessionTrees.BranchMapping other = (SessionTrees.BranchMapping)o;
        return sessionFilter.equals(other.getSessionFilter()) &&
            topicTreeBranch.equals(other.getTopicTreeBranch());
    }

    @Override
    public final String toString() {
        return "[" + sessionFilter + " -> " + topicTreeBranch + "]";
    }
}
