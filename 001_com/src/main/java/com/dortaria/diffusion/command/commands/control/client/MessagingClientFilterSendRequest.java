package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request message sent to the sessions a filter selects.
 */
@Immutable
public final class MessagingClientFilterSendRequest extends AbstractContextInjectable {

    /**
     * Fields keep the values passed in, without copying or null checks.
     */
    private final String theFilter;
    private final String thePath;
    private final DataType<?> theDataType;
    private final IBytes theRequest;

    /**
     * Constructor.
     *
     * @param context the conversation id
     * @param filter the session filter
     * @param path the message path
     * @param dataType the data type of the request
     * @param request the request value
     */
    public MessagingClientFilterSendRequest(ConversationId context,
        String filter,
        String path,
        DataType<?> dataType,
        IBytes request) {
        // The conversation id is held by the superclass. equals and hashCode defer to it first, so
        // two requests with equal fields but different contexts differ.
        super(context);
        theFilter = filter;
        thePath = path;
        theDataType = dataType;
        theRequest = request;
    }

    /**
     * @return the session filter
     */
    public String getFilter() {
        return theFilter;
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
        // The superclass hash is mixed in because equals also checks the superclass, which keeps
        // equal objects with equal hashes.
        return 31 * super.hashCode() + Objects.hash(theFilter, thePath, theDataType, theRequest);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // This cast relies on super.equals having returned true only for another
        // MessagingClientFilterSendRequest. Otherwise it throws ClassCastException.
        final MessagingClientFilterSendRequest other = (MessagingClientFilterSendRequest) obj;
        return Objects.equals(theFilter, other.theFilter) &&
            Objects.equals(thePath, other.thePath) &&
            Objects.equals(theDataType, other.theDataType) &&
            Objects.equals(theRequest, other.theRequest);
    }

    @Override
    public String toString() {
        return "MessagingClientFilterSendRequest [" + theFilter + ", " + thePath + ", " + theDataType + ", " + theRequest + ", " + getContextUnchecked() + ']';
    }
}
