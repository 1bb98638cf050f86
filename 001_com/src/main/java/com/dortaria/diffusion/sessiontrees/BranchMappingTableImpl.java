package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A basic implementation of a branch mapping table.
 */
@Immutable
public final class BranchMappingTableImpl
    implements SessionTrees.BranchMappingTable {

    private final String sessionTreeBranch;
    private final List<SessionTrees.BranchMapping> branchMappings;

    /**
     * Constructor for the branch mapping table.
     *
     * @param sessionTreeBranch the session tree branch in which the client
     *        sessions are mapped.
     * @param branchMappings list of branch mappings
     */
    public BranchMappingTableImpl(
        String sessionTreeBranch,
        List<SessionTrees.BranchMapping> branchMappings) {

        this.sessionTreeBranch = sessionTreeBranch;
        // The list is stored without a copy, so a caller that still holds it can change the table.
        // getBranchMappings exposes it the same way.
        this.branchMappings = branchMappings;
    }

    /**
     * @return the branch in which the client sessions are mapped.
     */
    @Override
    public String getSessionTreeBranch() {
        return sessionTreeBranch;
    }

    /**
     * @return the list of branch mappings.
     */
    @Override
    public List<SessionTrees.BranchMapping> getBranchMappings() {
        return branchMappings;
    }

    @Override
    public int hashCode() {
        int result = sessionTreeBranch.hashCode();
        result = 31 * result + branchMappings.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality with any BranchMappingTable depends on List.equals, which compares in order.
        // The same mappings in a different order are not equal.
        if (!(o instanceof SessionTrees.BranchMappingTable)) {
            return false;
        }
        SessionTrees.BranchMappingTable other =
            (SessionTrees.BranchMappingTable)o;
        return sessionTreeBranch.equals(other.getSessionTreeBranch()) &&
            branchMappings.equals(other.getBranchMappings());
    }

    @Override
    public String toString() {
        return "[" + sessionTreeBranch + " -> " + branchMappings + "]";
    }
}
