/*
 * Collects mappings from session filter to topic tree branch in call order, then snapshots them
 * into a table for a given session tree branch; reset empties the list, so one builder can make
 * several tables.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder for creating
 * {@link SessionTrees.BranchMappingTable Branch Mapping Tables}.
 */
@NotThreadSafe
public final class BranchMappingTableBuilder
    implements SessionTrees.BranchMappingTable.Builder {

    private final List<SessionTrees.BranchMapping> mappings = new ArrayList<>();

    @Override
    public SessionTrees.BranchMappingTable.Builder reset() {
        mappings.clear();
        return this;
    }

    @Override
    public SessionTrees.BranchMappingTable.Builder addBranchMapping(
        String sessionFilter, String topicTreeBranch) {

        mappings.add(new BranchMappingImpl(sessionFilter, topicTreeBranch));
        return this;
    }

    @Override
    public SessionTrees.BranchMappingTable create(String sessionTreeBranch) {
        // The copy keeps each created table unaffected by later reset or addBranchMapping calls.
        return new BranchMappingTableImpl(sessionTreeBranch,
            new ArrayList<>(mappings));
    }
}
