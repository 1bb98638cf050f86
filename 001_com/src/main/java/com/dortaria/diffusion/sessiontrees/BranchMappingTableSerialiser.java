/*
 * Writes a branch mapping table as its session tree branch string, followed by its mappings, each
 * written as session filter then topic tree branch, using the base class collection helpers.
 * readUnchecked reads the same fields in the same order into new immutable implementations. Reader
 * and writer must keep this order in step, or fields come back swapped.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.jcip.annotations.Immutable;

/**
 * Serialises BranchMappingTables.
 */
@Immutable
@CommandSerialiser(
    spec = "branch-mapping-table",
    valueType = SessionTrees.BranchMappingTable.class)
public final class BranchMappingTableSerialiser
    extends AbstractSerialiser<SessionTrees.BranchMappingTable> {

    @Override
    public void write(OutputStream out,
        SessionTrees.BranchMappingTable value) throws IOException {

        EncodedDataCodec.writeString(out, value.getSessionTreeBranch());
        writeCollection(out,
            BranchMappingTableSerialiser::writeBranchMapping,
            value.getBranchMappings());
    }

    @Override
    protected SessionTrees.BranchMappingTable readUnchecked(InputStream in)
        throws IOException {

        // The branch string is read before the collection, matching the order used by write.
        return new BranchMappingTableImpl(
            EncodedDataCodec.readString(in),
            readCollection(in,
            ArrayList::new,
            BranchMappingTableSerialiser::readBranchMapping));
    }

    private static void writeBranchMapping(
        OutputStream out,
        SessionTrees.BranchMapping branchMapping) throws IOException {

        EncodedDataCodec.writeString(out, branchMapping.getSessionFilter());
        EncodedDataCodec.writeString(out, branchMapping.getTopicTreeBranch());
    }

    private static SessionTrees.BranchMapping readBranchMapping(InputStream in)
        throws IOException {

        // Java evaluates arguments left to right, so the first string read becomes the session
        // filter and the second the topic tree branch, mirroring writeBranchMapping.
        return new BranchMappingImpl(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in));
    }
}
