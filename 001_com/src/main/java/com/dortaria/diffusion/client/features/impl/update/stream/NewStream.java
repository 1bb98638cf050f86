/*
 * Supplies the two creation requests of AbstractNewStream for a stream on a topic named by path
 * and type, one that carries the first value and one that does not. The server's reply is already
 * a CreateUpdateStreamResponse, so it is paired with the fixed result EXISTS, since no creation
 * result comes back. The base class then builds the active state from the stream id in that reply.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.jcip.annotations.NotThreadSafe;

/**
 * First state of an update stream for an existing topic.
 *
 * @param <T> the value type
 */
@NotThreadSafe
final class NewStream<T> extends AbstractNewStream<T> {

    private final ServiceReference<CreateUpdateStreamRequest, CreateUpdateStreamResponse> theCreateService;
    private final ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> theCreateAndSetService;
    private final String thePath;
    /**
     * Only the topic type is sent, where NewAddAndSetStream sends a full specification.
     */
    private final TopicType theTopicType;
    private final UpdateConstraint theConstraint;

    /**
     * Constructor.
     */
    NewStream(
        ServiceReference<CreateUpdateStreamRequest, CreateUpdateStreamResponse> createService,
        ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> createAndSetService,
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        String path,
        TopicType topicType,
        DataType<T> dataType,
        UpdateConstraint constraint,
        BiFunction<T, T, IBytes> toDeltaOrValueBytes,
        UpdateStreamImpl<T> stream) {

        super(validateService, setService, updateService, dataType, toDeltaOrValueBytes, stream);
        theCreateService = createService;
        theCreateAndSetService = createAndSetService;
        thePath = path;
        theTopicType = topicType;
        theConstraint = constraint;
    }

    @Override
    CompletableFuture<Created> createAndSet(IBytes value) {
        // A failure here reaches the base class's completion handler, which moves the stream to
        // InvalidUnsetStream and then runs any calls that waited for the creation.
        return theCreateAndSetService
            .sendCommand(new CreateUpdateStreamAndSetRequest(thePath, theTopicType, value, theConstraint))
            .thenApply(response -> new Created(response, TopicCreationResult.EXISTS));
    }

    @Override
    CompletableFuture<Created> create() {
        // Used by a first validate; on success the active state starts with no value, so its next
        // set sends the full value.
        return theCreateService
            .sendCommand(new CreateUpdateStreamRequest(thePath, theTopicType, theConstraint))
            .thenApply(response -> new Created(response, TopicCreationResult.EXISTS));
    }

    @Override
    public String toString() {
        // Appears in the trace message logged when this state is replaced.
        return "NewStream[path=" + thePath + ", topicType=" + theTopicType + ']';
    }
}
