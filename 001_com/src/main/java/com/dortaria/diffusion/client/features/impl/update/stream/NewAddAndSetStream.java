/*
 * Supplies the two creation requests of AbstractNewStream for a stream whose topic can be added as
 * well: createAndSet sends the path, specification, serialised first value and constraint, and
 * create sends the same without a value through a second service. Both replies carry a stream id
 * and a topic creation result, which toCreated repacks so the base class can build the active
 * state from the id and hand the result to the caller.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.jcip.annotations.NotThreadSafe;

/**
 * First state of an update stream that adds its topic if it is missing.
 *
 * @param <T> the value type
 */
@NotThreadSafe
final class NewAddAndSetStream<T> extends AbstractNewStream<T> {

    /**
     * Both creation services reply with the same response type, so one conversion serves them
     * both.
     */
    private final ServiceReference<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> theAddTopicService;
    private final ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> theAddAndSetService;
    private final String thePath;
    private final TopicSpecification theSpecification;
    /**
     * Sent with either creation request, whether or not it carries a value.
     */
    private final UpdateConstraint theConstraint;

    /**
     * Constructor.
     */
    NewAddAndSetStream(
        ServiceReference<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> addTopicService,
        ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> addAndSetService,
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        String path,
        TopicSpecification specification,
        DataType<T> dataType,
        UpdateConstraint constraint,
        BiFunction<T, T, IBytes> toDeltaOrValueBytes,
        UpdateStreamImpl<T> stream) {

        // The base class keeps these services, the data type and the delta function to build the
        // ActiveStream once a creation reply arrives.
        super(validateService, setService, updateService, dataType, toDeltaOrValueBytes, stream);
        theAddTopicService = addTopicService;
        theAddAndSetService = addAndSetService;
        thePath = path;
        theSpecification = specification;
        theConstraint = constraint;
    }

    @Override
    CompletableFuture<Created> createAndSet(IBytes value) {
        // Called by the base class only for the first set; the value arrives already serialised
        // with the stream's data type.
        return theAddAndSetService
            .sendCommand(new AddAndSetTopicRequest(thePath, theSpecification, value, theConstraint))
            .thenApply(NewAddAndSetStream::toCreated);
    }

    /**
     * Called by the base class for a first validate, so the request carries no value and the
     * active state starts without one.
     */
    @Override
    CompletableFuture<Created> create() {
        return theAddTopicService
            .sendCommand(new UpdateStreamAddTopicRequest(thePath, theSpecification, theConstraint))
            .thenApply(NewAddAndSetStream::toCreated);
    }

    /**
     * The stream id is wrapped in a CreateUpdateStreamResponse because the base class reads it
     * from that type; the creation result is passed through as the server reported it, instead of
     * the fixed EXISTS that NewStream uses.
     */
    private static Created toCreated(UpdateStreamAddTopicResponse response) {
        return new Created(new CreateUpdateStreamResponse(response.getStreamId()), response.getCreationResult());
    }

    @Override
    public String toString() {
        // Appears in the trace message logged when this state is replaced.
        return "NewAddAndSetStream[path=" + thePath + ", specification=" + theSpecification + ']';
    }
}
