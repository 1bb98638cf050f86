package com.dortaria.diffusion.sessiontrees;

import java.util.AbstractList;
import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * An immutable {@link java.util.List} of non-null Strings.
 */
@Immutable
public final class SessionTreeBranchList extends AbstractList<String> {

    private final String[] paths;

    /**
     * @param strings the strings to include. Not permitted to contain null.
     *        Can be empty but cannot be null.
     */
    public SessionTreeBranchList(Collection<String> strings) {
        // Copies the collection, so later changes to it are not seen. A null collection throws
        // NullPointerException. Null elements are not checked here.
        this.paths = strings.toArray(new String[0]);
    }

    /**
     * @param index the index
     * @return the string at the given index.
     */
    @Override
    public String get(int index) {
        // Out-of-range indexes throw ArrayIndexOutOfBoundsException. Mutators inherited from
        // AbstractList throw UnsupportedOperationException.
        return paths[index];
    }

    /**
     * @return the size of the list.
     */
    @Override
    public int size() {
        return paths.length;
    }
}
