package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.InvalidFilterException;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionException;

import net.jcip.annotations.Immutable;

/**
 * The result of an operation on the sessions a filter selects: the number of sessions, or the
 * errors found parsing the filter.
 */
@Immutable
public final class CountOrParserErrors {

    private final int theCount;
    private final List<ErrorReport> theErrors;

    /**
     * Constructor for a successful result.
     *
     * @param count the number of sessions
     */
    public CountOrParserErrors(int count) {
        theCount = count;
        // An empty list marks success. hasErrors looks only at the list.
        theErrors = Collections.emptyList();
    }

    /**
     * Constructor for a failed result.
     *
     * @param errors the parser errors, not empty
     */
    public CountOrParserErrors(List<ErrorReport> errors) {
        // The count is forced to 0, so failed results with equal errors compare equal.
        theCount = 0;
        // Defensive copy. An empty argument gives a value equal to new CountOrParserErrors(0).
        theErrors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    /**
     * @return the number of sessions; 0 if there are errors
     */
    public int getCount() {
        return theCount;
    }

    /**
     * @return the parser errors; empty on success
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    /**
     * @return whether there are parser errors
     */
    public boolean hasErrors() {
        return !theErrors.isEmpty();
    }

    /**
     * Return the count, failing if there are errors.
     *
     * @return the number of sessions
     * @throws CompletionException wrapping an {@link InvalidFilterException} if there are errors
     */
    public int getCountChecked() {
        if (hasErrors()) {
            // Unchecked wrapper, so callers need no throws clause. The InvalidFilterException is
            // the cause and carries the errors.
            throw new CompletionException(new InvalidFilterException("Invalid session filter", theErrors));
        }
        return theCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theCount, theErrors);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CountOrParserErrors)) {
            return false;
        }
        final CountOrParserErrors other = (CountOrParserErrors) obj;
        // theErrors is never null, so it is compared directly.
        return theCount == other.theCount && theErrors.equals(other.theErrors);
    }

    @Override
    public String toString() {
        return hasErrors() ? "ParserErrors " + theErrors : "Count " + theCount;
    }
}
