package com.dortaria.diffusion.command.commands.control;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Base class for command values that carry an optional conversation id.
 */
@Immutable
public abstract class AbstractContextInjectable implements ContextInjectable {

    private final ConversationId theContext;

    /**
     * Constructor.
     *
     * @param context the conversation id, or null if there is none
     */
    protected AbstractContextInjectable(ConversationId context) {
        theContext = context;
    }

    @Override
    public final ConversationId getContext() {
        // Throws when there is no context; use getContextUnchecked where a null context is
        // possible.
        if (theContext == null) {
            throw new IllegalStateException(this + " has no context");
        }
        return theContext;
    }

    /**
     * Return the conversation id, or null if there is none.
     *
     * @return the conversation id or null
     */
    public final ConversationId getContextUnchecked() {
        return theContext;
    }

    @Override
    public int hashCode() {
        // A null context hashes to 0.
        return Objects.hashCode(theContext);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Comparing classes rather than using instanceof means values of different subclasses are
        // never equal, even with the same context, which keeps equals symmetric when subclasses
        // add fields.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return Objects.equals(theContext, ((AbstractContextInjectable) obj).theContext);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + theContext + "]";
    }
}
