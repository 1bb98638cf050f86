package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request message sent to a path on the server.
 */
@Immutable
public final class MessagingSendRequest {

    /**
     * Arguments are stored as given, without null checks or copies, so a null field reaches
     * hashCode, equals and toString.
     */
    private final String thePath;
    private final DataType<?> theDataType;
    private final IBytes theRequest;

    /**
     * Constructor.
     *
     * @param path the message path
     * @param dataType the data type of the request
     * @param request the request value
     */
    public MessagingSendRequest(String path,
        DataType<?> dataType,
        IBytes request) {
        thePath = path;
        theDataType = dataType;
        theRequest = request;
    }

    /**
     * @return the message path
     */
    public String getPath() {
        return thePath;
    }

    /**
     * @return the data type of the request
     */
    public DataType<?> getDataType() {
        return theDataType;
    }

    /**
     * @return the request value
     */
    public IBytes getRequest() {
        return theRequest;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal requests hash alike; Objects.hash accepts
        // nulls.
        return Objects.hash(thePath, theDataType, theRequest);
    }

    @Override
    public boolean equals(Object obj) {
        // The class is final, so this instanceof test keeps equals symmetric; a null argument also
        // fails it.
        if (!(obj instanceof MessagingSendRequest)) {
            return false;
        }
        final MessagingSendRequest other = (MessagingSendRequest) obj;
        // Objects.equals treats two null fields as equal.
        return Objects.equals(thePath, other.thePath) &&
            Objects.equals(theDataType, other.theDataType) &&
            Objects.equals(theRequest, other.theRequest);
    }

    @Override
    public String toString() {
        return "MessagingSendRequest [" + thePath + ", " + theDataType + ", " + theRequest + ']';
    }
}
