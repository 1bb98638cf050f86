package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A response to a request message: its data type and value.
 */
@Immutable
public final class MessagingResponse {

    private final DataType<?> theDataType;
    private final IBytes theResponse;

    /**
     * Constructor.
     *
     * @param dataType the data type of the response
     * @param response the response value
     */
    public MessagingResponse(DataType<?> dataType, IBytes response) {
        // Both values are stored as given, without null checks. The serialiser later needs a
        // non-null data type.
        theDataType = dataType;
        theResponse = response;
    }

    /**
     * @return the data type of the response
     */
    public DataType<?> getDataType() {
        return theDataType;
    }

    /**
     * @return the response value
     */
    public IBytes getResponse() {
        return theResponse;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares.
        return Objects.hash(theDataType, theResponse);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null. The class is final, so no subclass can make equals
        // asymmetric.
        if (!(obj instanceof MessagingResponse)) {
            return false;
        }
        final MessagingResponse other = (MessagingResponse) obj;
        return Objects.equals(theDataType, other.theDataType) &&
            Objects.equals(theResponse, other.theResponse);
    }

    @Override
    public String toString() {
        return "MessagingResponse [" + theDataType + ", " + theResponse + ']';
    }
}
