/*
 * Encodes a session tree branch list with the base class string-list helpers. Because the list is
 * itself a List of String, write passes it straight through, and reading wraps the decoded strings
 * in a new SessionTreeBranchList.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for SessionTreeBranchLists - which are lists of strings.
 */
@Immutable
@CommandSerialiser(
    spec = "session-tree-branch-list",
    valueType = SessionTreeBranchList.class)
public final class SessionTreeBranchListSerialiser
    extends AbstractSerialiser<SessionTreeBranchList> {

    @Override
    public void write(OutputStream out,
        SessionTreeBranchList value) throws IOException {

        writeStrings(out, value);
    }

    @Override
    protected SessionTreeBranchList readUnchecked(InputStream in)
        throws IOException {

        // The wrapper copies the decoded strings into its own array.
        return new SessionTreeBranchList(readStrings(in));
    }
}
