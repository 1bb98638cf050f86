package com.dortaria.diffusion.command.commands.control.client;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The outcome of replacing the server licence.
 */
@Immutable
public final class ReplaceLicenceResponse {

    private final boolean theAccepted;
    private final String theMessage;

    /**
     * Constructor.
     *
     * @param accepted whether the licence was accepted
     * @param message a description of the outcome
     */
    public ReplaceLicenceResponse(boolean accepted, String message) {
        // The message is stored as given. This class places no rule on it, including null.
        theAccepted = accepted;
        theMessage = message;
    }

    /**
     * @return whether the licence was accepted
     */
    public boolean isAccepted() {
        return theAccepted;
    }

    /**
     * @return a description of the outcome
     */
    public String getMessage() {
        return theMessage;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the boolean, which is consistent with the == test in equals.
        return Objects.hash(theAccepted, theMessage);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReplaceLicenceResponse)) {
            return false;
        }
        final ReplaceLicenceResponse other = (ReplaceLicenceResponse) obj;
        // The message is compared with Objects.equals, so two responses with null messages and the
        // same flag are equal.
        return theAccepted == other.theAccepted &&
            Objects.equals(theMessage, other.theMessage);
    }

    @Override
    public String toString() {
        return "ReplaceLicenceResponse [" + theAccepted + ", " + theMessage + ']';
    }
}
