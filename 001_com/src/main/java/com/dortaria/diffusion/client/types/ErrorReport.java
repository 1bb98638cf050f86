package com.dortaria.diffusion.client.types;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A report of an error found by the server in a script or expression,
 * with the position it refers to.
 */
@Immutable
public final class ErrorReport implements Serializable {

    private static final long serialVersionUID = -2627046271839290254L;

    private final String message;
    private final int line;
    private final int column;

    /**
     * Constructor.
     *
     * @param message the error message
     * @param line the line of the error, counted from 1, or 0 if unknown
     * @param column the column of the error, counted from 1, or 0 if unknown
     */
    public ErrorReport(String message, int line, int column) {
        this.message = message;
        this.line = line;
        this.column = column;
    }

    /**
     * @return the error message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the line of the error
     */
    public int getLine() {
        return line;
    }

    /**
     * @return the column of the error
     */
    public int getColumn() {
        return column;
    }

    @Override
    public int hashCode() {
        return (message.hashCode() * 31 + line) * 31 + column;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ErrorReport)) {
            return false;
        }
        final ErrorReport other = (ErrorReport) obj;
        // The int fields are compared before the message string.
        return line == other.line && column == other.column && message.equals(other.message);
    }

    @Override
    public String toString() {
        return message + " at line " + line + ", column " + column;
    }
}
