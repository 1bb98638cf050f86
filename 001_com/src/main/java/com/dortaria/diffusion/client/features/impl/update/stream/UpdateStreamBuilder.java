/*
 * Collects three options (topic specification, update constraint and delta suppression) and turns
 * them into update streams. build takes one of two paths. With no specification it creates a
 * stream backed by NewStream and the create-stream services. With a specification it first checks
 * that the data types match, then uses NewAddAndSetStream and the add-topic services. Both paths
 * share the validate and set services, an update service chosen by delta support, and a function
 * that turns an old and new value into request bytes. The recoverable build passes the stream it
 * wraps a supplier that calls build again each time, so every rebuilt stream uses the options
 * current at that moment.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.RecoverableUpdateStream;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.Objects;
import java.util.function.BiFunction;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of stream builder that creates stateful streams.
 */
@NotThreadSafe
public final class UpdateStreamBuilder implements UpdateStream.Builder {

    /**
     * A null specification sends build down the path that does not add a topic.
     */
    private static final TopicSpecification DEFAULT_SPECIFICATION = null;

    private static final UpdateConstraint DEFAULT_CONSTRAINT =
            Unconstrained.get();

    private static final boolean DEFAULT_SUPPRESS_DELTAS = false;

    /**
     * The two create-stream services serve only the no-specification path; the two add-topic
     * services below serve only the specification path.
     */
    private final ServiceReference<
            CreateUpdateStreamRequest,
            CreateUpdateStreamResponse>
        createStreamService;

    private final ServiceReference<
            CreateUpdateStreamAndSetRequest,
            CreateUpdateStreamResponse>
        createStreamAndSetService;

    private final ServiceReference<
        UpdateStreamAddTopicRequest,
        UpdateStreamAddTopicResponse>
    streamAddTopicService;

    private final ServiceReference<
        AddAndSetTopicRequest,
        UpdateStreamAddTopicResponse>
    streamAddAndSetTopicService;

    private final ServiceReference<UpdateStreamId, Void> validateService;

    /**
     * Passed to every stream as the set service, and also chosen as the update service whenever
     * deltas are not used.
     */
    private final ServiceReference<UpdateStreamRequest, Void> setService;

    private final ServiceReference<UpdateStreamRequest, Void> deltaService;

    /**
     * Maps a specification's topic type to a data type; consulted only when a specification is
     * present.
     */
    private final TopicTypeToDataType topicTypeToDataType;

    private final DataTypes dataTypes;

    /**
     * Mutable option state read at build time; reset restores all three defaults.
     */
    private TopicSpecification theTopicSpecification =
            DEFAULT_SPECIFICATION;

    private UpdateConstraint theUpdateConstraint =
            DEFAULT_CONSTRAINT;

    private boolean theSuppressDeltas =
            DEFAULT_SUPPRESS_DELTAS;

    /**
     * Constructor.
     */
    public UpdateStreamBuilder(
            ServiceReference<CreateUpdateStreamRequest,
                             CreateUpdateStreamResponse> createStreamService,
            ServiceReference<CreateUpdateStreamAndSetRequest,
                             CreateUpdateStreamResponse> createStreamAndSetService,
            ServiceReference<UpdateStreamAddTopicRequest,
                             UpdateStreamAddTopicResponse> streamAddTopicService,
            ServiceReference<AddAndSetTopicRequest,
                             UpdateStreamAddTopicResponse> streamAddAndSetTopicService,
            ServiceReference<UpdateStreamId, Void> validateService,
            ServiceReference<UpdateStreamRequest, Void> setService,
            ServiceReference<UpdateStreamRequest, Void> deltaService,
            TopicTypeToDataType topicTypeToDataType,
            DataTypes dataTypes
    ) {

        this.createStreamService = createStreamService;
        this.createStreamAndSetService = createStreamAndSetService;
        this.streamAddTopicService = streamAddTopicService;
        this.streamAddAndSetTopicService = streamAddAndSetTopicService;
        this.validateService = validateService;
        this.setService = setService;
        this.deltaService = deltaService;
        this.topicTypeToDataType = topicTypeToDataType;
        this.dataTypes = dataTypes;
    }

    @Override
    public UpdateStream.Builder specification(
            TopicSpecification topicSpecification) {

        // Null is accepted and switches build back to the no-specification path.
        theTopicSpecification = topicSpecification;
        return this;
    }

    @Override
    public UpdateStream.Builder constraint(
            UpdateConstraint updateConstraint) {

        // Null is replaced with the unconstrained constraint, so clearing a constraint has the
        // same effect as the default.
        theUpdateConstraint =
                updateConstraint == null ? Unconstrained.get() : updateConstraint;
        return this;
    }

    @Override
    public UpdateStream.Builder suppressDeltas(boolean suppressDeltas) {

        // Read when a stream is built to choose both the byte function and the update service;
        // streams already built keep the choice captured then.
        theSuppressDeltas = suppressDeltas;
        return this;
    }

    @Override
    public UpdateStream.Builder reset() {

        theTopicSpecification = DEFAULT_SPECIFICATION;
        theUpdateConstraint = DEFAULT_CONSTRAINT;
        theSuppressDeltas = DEFAULT_SUPPRESS_DELTAS;

        return this;
    }

    @Override
    public <T> UpdateStream<T> build(String path, Class<T> valueClass) {
        Objects.requireNonNull(path, "path is null");
        Objects.requireNonNull(valueClass, "value class is null");


        // The branch is taken on each call, so changing or clearing the specification between
        // builds changes which kind of stream is produced.
        return theTopicSpecification == null
                ? createUpdateStream(path, valueClass, theUpdateConstraint)
                : createUpdateStream(
                path,
                theTopicSpecification,
                valueClass,
                theUpdateConstraint);
    }

    @Override
    public <T> RecoverableUpdateStream<T> build(String path, Class<T> valueClass, RetryStrategy strategy) {
        // path and valueClass are checked inside build, which runs during construction because the
        // RecoverableUpdateStreamImpl constructor calls the supplier at once.
        Objects.requireNonNull(strategy, "strategy is null");

        // The supplier reads this builder's options on every call. If the options change after
        // this call, the streams recreated during recovery use the new options.
        return new RecoverableUpdateStreamImpl<>(() -> build(path, valueClass), strategy);
    }

    /* package private */
    <T> UpdateStream<T> createUpdateStream(
            String path,
            Class<T> valueClass,
            UpdateConstraint updateConstraint) {

        final DataType<T> dataType = dataTypes.getByClass(valueClass);
        // Without a specification, the topic type is derived from the value class's data type.
        final TopicType topicType = DataTypesImpl.toTopicType(dataType);
        // Null when the data type has no binary delta support; the byte function and update
        // service then fall back to full values.
        final DeltaType<T, BinaryDelta> deltaType = dataType.binaryDeltaType();

        BiFunction<T, T, IBytes> toDeltaOrValueBytes =
                getToBytesFunction(
                        dataType,
                        deltaType,
                        theSuppressDeltas);

        ServiceReference<UpdateStreamRequest, Void> updateService =
                getUpdateService(deltaType);

        // UpdateStreamImpl is given a factory that receives the enclosing stream; that stream is
        // passed on to NewStream.
        return new UpdateStreamImpl<>(stream ->
            new NewStream<>(
                    createStreamService,
                    createStreamAndSetService,
                    validateService,
                    setService,
                    updateService,
                    path,
                    topicType,
                    dataType,
                    updateConstraint,
                    toDeltaOrValueBytes,
                    stream
            )
        );
    }

    /* package private */
    <T> UpdateStream<T> createUpdateStream(
            String path,
            TopicSpecification topicSpecification,
            Class<T> valueClass,
            UpdateConstraint updateConstraint) {

        final DataType<?> specDataType =
                topicTypeToDataType.get(topicSpecification.getType());
        final DataType<T> valueDataType = dataTypes.getByClass(valueClass);

        // The data types are compared by identity. Time series specifications skip the check, so a
        // mismatch is tolerated only for that topic type; any other mismatch throws before a
        // stream is created.
        if (specDataType != valueDataType &&
                topicSpecification.getType() != TopicType.TIME_SERIES) {
            throw new IllegalArgumentException(
                    "The specification and value have different data types");
        }

        // Deltas come from the value class's data type, not the specification's, matching the
        // value data type given to the stream.
        final DeltaType<T, BinaryDelta> deltaType =
                valueDataType.binaryDeltaType();

        BiFunction<T, T, IBytes> toDeltaOrValueBytes =
                getToBytesFunction(
                        valueDataType,
                        deltaType,
                        theSuppressDeltas);

        ServiceReference<UpdateStreamRequest, Void> updateService =
                getUpdateService(deltaType);

        return new UpdateStreamImpl<>(stream ->
            new NewAddAndSetStream<>(
                    streamAddTopicService,
                    streamAddAndSetTopicService,
                    validateService,
                    setService,
                    updateService,
                    path,
                    topicSpecification,
                    valueDataType,
                    updateConstraint,
                    toDeltaOrValueBytes,
                    stream
            )
        );
    }

    private <T> ServiceReference<UpdateStreamRequest, Void> getUpdateService(
            DeltaType<T, BinaryDelta> deltaType) {

        // This uses the same condition as getToBytesFunction, so delta bytes always go to the
        // delta service and full-value bytes to the set service.
        return deltaType != null && !theSuppressDeltas ?
                deltaService : setService;
    }

    private static <T> BiFunction<T, T, IBytes> getToBytesFunction(
            final DataType<T> dataType,
            final DeltaType<T, BinaryDelta> deltaType,
            final boolean suppressDeltas) {

            if (deltaType != null && !suppressDeltas) {
                // On the delta path the old and new values are diffed, and only the encoded
                // difference is sent.
                return (oldValue, newValue) -> {
                    BinaryDelta delta = deltaType.diff(oldValue, newValue);
                    return (IBytes) deltaType.toBytes(delta);
                };
            } else {
                // The old value is ignored here, and the whole new value is serialised on each
                // update.
                return (oldValue, newValue) -> (IBytes) dataType.toBytes(newValue);
            }
    }

    /*package*/ TopicSpecification getSpecification() {
        // These package-level getters return the live option values, so they reflect any later
        // setter calls or a reset.
        return theTopicSpecification;
    }

    /*package*/ UpdateConstraint getConstraint() {
        return theUpdateConstraint;
    }

    /*package*/ boolean getSuppressDeltas() {
        return theSuppressDeltas;
    }
}
