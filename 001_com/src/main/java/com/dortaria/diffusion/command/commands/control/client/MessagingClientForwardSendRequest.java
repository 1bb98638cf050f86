package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request message forwarded by the server to a registered request handler.
 */
@Immutable
public final class MessagingClientForwardSendRequest extends AbstractContextInjectable {

    private final InternalSessionId theSessionId;
    private final String thePath;
    /**
     * The map is kept as passed, not copied, unlike GetSessionPropertiesResult. equals, hashCode
     * and the serialiser read it directly, so the caller must not change it afterwards.
     */
    private final Map<String, String> theSessionProperties;
    private final DataType<?> theDataType;
    private final IBytes theRequest;

    /**
     * Constructor.
     *
     * @param context the conversation id
     * @param sessionId the session id
     * @param path the message path
     * @param sessionProperties the properties of the sending session
     * @param dataType the data type of the request
     * @param request the request value
     */
    public MessagingClientForwardSendRequest(ConversationId context,
        InternalSessionId sessionId,
        String path,
        Map<String, String> sessionProperties,
        DataType<?> dataType,
        IBytes request) {
        // The conversation id lives in the superclass. equals and hashCode check it before the
        // fields here.
        super(context);
        theSessionId = sessionId;
        thePath = path;
        theSessionProperties = sessionProperties;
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
     * @return the properties of the sending session
     */
    public Map<String, String> getSessionProperties() {
        return theSessionProperties;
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
        // The superclass hash is combined with every field that equals compares, including the
        // whole properties map, so the two stay consistent.
        return 31 * super.hashCode() + Objects.hash(theSessionId, thePath, theSessionProperties, theDataType, theRequest);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // This cast assumes super.equals returned true only for another
        // MessagingClientForwardSendRequest. Otherwise it throws ClassCastException.
        final MessagingClientForwardSendRequest other = (MessagingClientForwardSendRequest) obj;
        return Objects.equals(theSessionId, other.theSessionId) &&
            Objects.equals(thePath, other.thePath) &&
            Objects.equals(theSessionProperties, other.theSessionProperties) &&
            Objects.equals(theDataType, other.theDataType) &&
            Objects.equals(theRequest, other.theRequest);
    }

    @Override
    public String toString() {
        return "MessagingClientForwardSendRequest [" + theSessionId + ", " + thePath + ", " + theSessionProperties + ", " + theDataType + ", " + theRequest + ", " + getContextUnchecked() + ']';
    }
}
