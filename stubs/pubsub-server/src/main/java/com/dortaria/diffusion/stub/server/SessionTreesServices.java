/*
 * Stand-in for the publish/subscribe server: the session tree services (put, get and list branch
 * mapping tables). It is not the real server: it stores the tables and maps no subscriptions by
 * them.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_BRANCH_MAPPING_TABLE;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.PUT_BRANCH_MAPPING_TABLE;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableImpl;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's session tree services. Tables are kept by session tree branch; putting a
 * table with no mappings removes the branch's table, and getting an unknown branch gives an
 * empty table. Each session filter must parse and each branch must be a topic path.
 */
@ThreadSafe
final class SessionTreesServices {

    @GuardedBy("this")
    private final Map<String, SessionTrees.BranchMappingTable> tables = new TreeMap<>();

    SessionTreesServices(Services services) {
        services.on(PUT_BRANCH_MAPPING_TABLE, (session, table, reply) -> {
            checkPath(table.getSessionTreeBranch());
            for (SessionTrees.BranchMapping mapping : table.getBranchMappings()) {
                checkPath(mapping.getTopicTreeBranch());
                try {
                    SessionFilter.parse(mapping.getSessionFilter());
                }
                catch (SessionFilter.InvalidFilter e) {
                    throw Services.error(ErrorReasonException.INVALID_BRANCH_MAPPING,
                        "Invalid session filter '" + mapping.getSessionFilter() + "': " + e.getMessage());
                }
            }
            synchronized (this) {
                if (table.getBranchMappings().isEmpty()) {
                    tables.remove(table.getSessionTreeBranch());
                }
                else {
                    tables.put(table.getSessionTreeBranch(), table);
                }
            }
            reply.respond(null);
        });
        services.on(GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS, (session, request, reply) -> {
            synchronized (this) {
                reply.respond(new SessionTreeBranchList(tables.keySet()));
            }
        });
        services.on(GET_BRANCH_MAPPING_TABLE, (session, branch, reply) -> {
            final SessionTrees.BranchMappingTable table;
            synchronized (this) {
                table = tables.get(branch);
            }
            reply.respond(table != null ? table : new BranchMappingTableImpl(branch, Collections.emptyList()));
        });
    }

    private static void checkPath(String path) throws ErrorReasonException {
        if (path == null || !TopicPathUtilities.isValidPath(path)) {
            throw Services.error(ErrorReasonException.INVALID_BRANCH_MAPPING, "Invalid branch '" + path + "'");
        }
    }
}
