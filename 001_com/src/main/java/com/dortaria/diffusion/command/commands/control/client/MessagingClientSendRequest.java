package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request message sent to one session.
 */
@Immutable
public final class MessagingClientSendRequest {

    private final InternalSessionId theSessionId;
    private final String thePath;
    private final DataType<?> theDataType;
    private final IBytes theRequest;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param path the message path
     * @param dataType the data type of the request
     * @param request the request value
     */
    public MessagingClientSendRequest(InternalSessionId sessionId,
        String path,
        DataType<?> dataType,
        IBytes request) {
        // Unlike the filter and forward requests, this carries no conversation id. Fields are
        // stored as given, without copying or null checks.
        theSessionId = sessionId;
        thePath = path;
        theDataType = dataType;
        theRequest = request;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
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
        // Hashes the same four fields that equals compares, so equal requests hash alike.
        return Objects.hash(theSessionId, thePath, theDataType, theRequest);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null. The class is final, so no subclass can make equals
        // asymmetric.
        if (!(obj instanceof MessagingClientSendRequest)) {
            return false;
        }
        final MessagingClientSendRequest other = (MessagingClientSendRequest) obj;
        // IBytes and DataType are compared with their own equals, so the result depends on how
        // those define equality.
        return Objects.equals(theSessionId, other.theSessionId) &&
            Objects.equals(thePath, other.thePath) &&
            Objects.equals(theDataType, other.theDataType) &&
            Objects.equals(theRequest, other.theRequest);
    }

    @Override
    public String toString() {
        return "MessagingClientSendRequest [" + theSessionId + ", " + thePath + ", " + theDataType + ", " + theRequest + ']';
    }
}
