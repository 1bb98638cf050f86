/*
 * Holds a security command script string as an immutable value, with equality, hashing and text
 * form all based on that one string.
 */
package com.dortaria.diffusion.command.commands.control.client;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A script of security configuration commands.
 */
@Immutable
public final class SecurityCommandScript {

    private final String theScript;

    /**
     * Constructor.
     *
     * @param script the script
     */
    public SecurityCommandScript(String script) {
        theScript = script;
    }

    /**
     * @return the script
     */
    public String getScript() {
        return theScript;
    }

    @Override
    public int hashCode() {
        // Objects.hash of one value gives 31 plus its hash code, or 31 when the script is null.
        return Objects.hash(theScript);
    }

    @Override
    public boolean equals(Object obj) {
        // Also rejects a null argument, since instanceof is false for null.
        if (!(obj instanceof SecurityCommandScript)) {
            return false;
        }
        final SecurityCommandScript other = (SecurityCommandScript) obj;
        // A null script equals only another null script.
        return Objects.equals(theScript, other.theScript);
    }

    @Override
    public String toString() {
        return "SecurityCommandScript [" + theScript + ']';
    }
}
