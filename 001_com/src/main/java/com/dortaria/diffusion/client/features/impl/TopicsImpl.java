/*
 * Implements the client-side topics feature by forwarding each public call to the topic router or
 * to a server command service. The constructor obtains every service reference once from the
 * session's service locator. Stream registration methods validate arguments and hand streams to
 * the shared TopicRouting. Subscription, update, topic view and branch mapping methods send one
 * command each and adapt the reply into a CompletableFuture or a callback. Missing-topic
 * notifications go through a propagator strategy that is fixed at construction by the negotiated
 * protocol version.
 */
package com.dortaria.diffusion.client.features.impl;

import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.ScriptException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.features.impl.update.stream.UpdateStreamBuilder;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.impl.FetchContext;
import com.dortaria.diffusion.client.topics.impl.FetchRequestImpl;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * {@link Topics} implementation.
 */
@Immutable
public final class TopicsImpl extends AbstractFeature implements InternalTopics {
    /**
     * One stateless adapter shared by every call. The callback-only subscribe and unsubscribe
     * overloads pass the caller's CompletionCallback as the context and this adapter as the
     * callback, so each reply ends up calling that CompletionCallback directly.
     */
    private static final Topics.CompletionContextCallback<Topics.CompletionCallback>
            COMPLETION_CONTEXT_CALLBACK_ADAPTER = new CompletionContextCallbackAdapter();
    /**
     * All service references are final and set once in the constructor, so methods can use them
     * without any further setup. The seven update-stream references are not called here; they are
     * only handed to each new UpdateStreamBuilder.
     */
    private final ServiceReference<String, Void> unsubscribeService;
    private final ServiceReference<String, Void> subscribeService;
    private final ServiceReference<SetTopicRequest, Void> setTopicService;
    private final ServiceReference<AddAndSetTopicRequest, TopicControl.AddTopicResult> addAndSetTopicService;
    private final ServiceReference<NamedTopicViewSpecification, CreateTopicViewResult> createTopicViewService;
    private final ServiceReference<String, Void> removeTopicViewService;
    private final ServiceReference<Void, ListTopicViewsResult> listTopicViewsService;
    private final ServiceReference<String, GetTopicViewResult> getTopicViewService;
    private final ServiceReference<ApplyJSONPatchRequest, Integer> applyJsonPatchService;
    private final ServiceReference<SessionTrees.BranchMappingTable, Void> putBranchMappingTableService;
    private final ServiceReference<Void, SessionTreeBranchList> getSessionTreeBranchesWithMappingsService;
    private final ServiceReference<String, SessionTrees.BranchMappingTable> getBranchMappingTableService;
    private final ServiceReference<CreateUpdateStreamRequest, CreateUpdateStreamResponse> createUpdateStreamService;
    private final ServiceReference<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse>
            createUpdateStreamAndSetService;
    private final ServiceReference<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> streamAddTopicService;
    private final ServiceReference<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> streamAddAndSetTopicService;
    private final ServiceReference<UpdateStreamId, Void> checkUpdateStreamService;
    private final ServiceReference<UpdateStreamRequest, Void> streamSetTopicService;
    private final ServiceReference<UpdateStreamRequest, Void> streamApplyDeltaService;
    /**
     * Holds every registered stream. It is also exposed through getTopicRouting, so other code
     * shares this same router.
     */
    private final TopicRouting topicRouting;
    private final TopicSelectorParser topicSelectorParser;
    /**
     * Built once and shared by every FetchRequestImpl that fetchRequest creates.
     */
    private final FetchContext fetchContext;
    private final DataTypes dataTypes;
    private final TopicTypeToDataType topicTypeToDataType;
    /**
     * Chosen once from the protocol version; notifyMissingTopic always delegates to it.
     */
    private final MissingTopicPropagator missingTopicPropagator;

    /**
     * Constructor.
     *
     * @param session
     *            the session
     * @param internalSession
     *            the internal session
     * @param dataTypes
     *            the data types registry
     * @param topicTypeToDataType
     *            the topic type to data type mapping
     * @param topicSelectorParser
     *            the topic selector parser
     * @param topicRouting
     *            the topic router
     */
    public TopicsImpl(final Session session,
            final InternalSession internalSession,
            final DataTypes dataTypes,
            final TopicTypeToDataType topicTypeToDataType,
            final TopicSelectorParser topicSelectorParser,
            final TopicRouting topicRouting) {
        // Runs first so that the session and internal session are in place before any services are
        // obtained.
        super(session, internalSession);
        this.dataTypes = dataTypes;
        this.topicSelectorParser = topicSelectorParser;
        this.topicTypeToDataType = topicTypeToDataType;
        // Every service reference comes from this one locator, which belongs to the internal
        // session.
        final ServiceLocator services = internalSession.getServiceLocator();
        this.subscribeService = services.obtainService(CommonServices.SUBSCRIBE);
        this.unsubscribeService = services.obtainService(CommonServices.UNSUBSCRIBE);
        this.setTopicService = services.obtainService(CommonServices.SET_TOPIC);
        this.addAndSetTopicService = services.obtainService(CommonServices.ADD_AND_SET_TOPIC);
        this.createTopicViewService = services.obtainService(CommonServices.CREATE_TOPIC_VIEW);
        this.removeTopicViewService = services.obtainService(CommonServices.REMOVE_TOPIC_VIEW);
        this.listTopicViewsService = services.obtainService(CommonServices.LIST_TOPIC_VIEWS);
        this.getTopicViewService = services.obtainService(CommonServices.GET_TOPIC_VIEW);
        this.applyJsonPatchService = services.obtainService(CommonServices.APPLY_JSON_PATCH);
        this.putBranchMappingTableService = services.obtainService(CommonServices.PUT_BRANCH_MAPPING_TABLE);
        this.getSessionTreeBranchesWithMappingsService =
                services.obtainService(CommonServices.GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS);
        this.getBranchMappingTableService = services.obtainService(CommonServices.GET_BRANCH_MAPPING_TABLE);
        this.createUpdateStreamService = services.obtainService(CommonServices.CREATE_UPDATE_STREAM);
        this.createUpdateStreamAndSetService = services.obtainService(CommonServices.CREATE_UPDATE_STREAM_AND_SET);
        this.streamAddTopicService = services.obtainService(CommonServices.STREAM_ADD_TOPIC);
        this.streamAddAndSetTopicService = services.obtainService(CommonServices.STREAM_ADD_AND_SET_TOPIC);
        this.checkUpdateStreamService = services.obtainService(CommonServices.CHECK_UPDATE_STREAM);
        this.streamSetTopicService = services.obtainService(CommonServices.STREAM_SET_TOPIC);
        this.streamApplyDeltaService = services.obtainService(CommonServices.STREAM_APPLY_DELTA);
        // The session's maximum message size is read once here and passed into the fetch context.
        this.fetchContext = new FetchContext(
                services.obtainService(CommonServices.FETCH_QUERY),
                topicSelectorParser,
                topicTypeToDataType,
                session.getAttributes().getMaximumMessageSize(),
                dataTypes);
        this.topicRouting = topicRouting;

        // On protocol 23 or later, the propagator sends the full missing-topic event, including
        // session properties, server names and ids. On older protocols, it sends only the session
        // id and the selector expression.
        if (internalSession.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_23_VERSION)) {
            this.missingTopicPropagator =
                    new MissingTopicPropagatorImpl(services.obtainService(CommonServices.MISSING_TOPIC_PROPAGATOR));
        }
        else {
            this.missingTopicPropagator =
                    new Protocol22MissingTopicPropagator(services.obtainService(
                            CommonServices.MISSING_TOPIC_PROPAGATION));
        }
    }

    @Override
    public void addTopicStream(TopicSelector topics, TopicStream stream) throws SessionClosedException {
        // The arguments are checked left to right, so a null selector is reported before a null
        // stream, and nothing is registered in either case.
        topicRouting.addStream(
                requireNonNull(topics, "topics is null"),
                requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addStream(
            TopicSelector topics,
            Class<? extends V> valueClass,
            ValueStream<V> stream) throws IllegalArgumentException, SessionClosedException {
        // The registry validates the value class before the routing is touched, so a rejected
        // class leaves the registered streams unchanged.
        dataTypes.validateValueClass(valueClass);
        topicRouting.addStream(
                requireNonNull(topics, "topics is null"),
                requireNonNull(valueClass, "valueClass is null"),
                requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addStream(
            String topics,
            Class<? extends V> valueClass,
            ValueStream<V> stream) throws IllegalArgumentException, SessionClosedException {
        // The string is parsed into a selector before the value class is validated by the overload
        // this delegates to, so a bad selector is reported first.
        this.addStream(
                topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
                valueClass,
                stream);
    }

    @Override
    public <V> void addTimeSeriesStream(
            TopicSelector topics,
            Class<? extends V> eventValueClass,
            ValueStream<TimeSeries.Event<V>> stream) throws IllegalArgumentException, SessionClosedException {
        dataTypes.validateValueClass(eventValueClass);
        // Validation is done against the event value class, while the stream itself receives
        // TimeSeries.Event wrappers carrying values of that class.
        topicRouting.addTimeSeriesStream(
                requireNonNull(topics, "topics is null"),
                requireNonNull(eventValueClass, "eventValueClass is null"),
                requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addTimeSeriesStream(
            String topics,
            Class<? extends V> valueClass,
            ValueStream<TimeSeries.Event<V>> stream) throws IllegalArgumentException, SessionClosedException {
        // Same order as the plain string overload: the text is null-checked and parsed first, then
        // the selector form validates and registers.
        this.addTimeSeriesStream(
                topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
                valueClass,
                stream);
    }

    @Override
    public void removeStream(Stream stream) throws SessionClosedException {
        // Removal applies to any kind of stream registered through this class, because all of them
        // live in the same routing.
        topicRouting.removeStream(requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addFallbackStream(Class<? extends V> valueClass, ValueStream<V> stream)
            throws IllegalArgumentException, SessionClosedException {
        dataTypes.validateValueClass(valueClass);
        // A fallback stream takes no selector; only the value class and the stream are passed to
        // the routing.
        topicRouting.addFallbackStream(
                requireNonNull(valueClass, "valueClass is null"),
                requireNonNull(stream, "stream is null"));
    }

    @Override
    public CompletableFuture<?> subscribe(TopicSelector topics) {
        // The command carries only the selector's expression string. thenApply with identity
        // returns a new dependent future, so a caller who completes or cancels the returned future
        // does not affect the service's own future.
        return subscribeService
            .sendCommand(requireNonNull(topics, "topics is null").getExpression())
            .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<?> subscribe(String topics) {
        // The text is parsed here and the resulting selector goes to the future-returning
        // overload, which sends the command.
        return subscribe(topicSelectorParser.parse(topics));
    }

    @Override
    public CompletableFuture<?> unsubscribe(TopicSelector topics) {
        return unsubscribeService
            .sendCommand(requireNonNull(topics, "topics is null").getExpression())
            .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<?> unsubscribe(String topics) {
        return unsubscribe(topicSelectorParser.parse(topics));
    }

    @Override
    public void subscribe(String topics, CompletionCallback callback) throws IllegalArgumentException {
        // The text is parsed first, then the call delegates to the selector overload, which wraps
        // the callback in the shared adapter.
        subscribe(topicSelectorParser.parse(requireNonNull(topics, "topics is null")), callback);
    }

    @Override
    public void subscribe(TopicSelector topics, CompletionCallback callback) {
        // The CompletionCallback is passed as the context. When the reply arrives,
        // CallbackResponseHandler calls adapter.onComplete(callback), which in turn calls
        // callback.onComplete().
        subscribe(topics, requireNonNull(callback, "callback is null"), COMPLETION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void subscribe(String topics, C context, CompletionContextCallback<C> callback)
            throws IllegalArgumentException {
        subscribe(topicSelectorParser.parse(requireNonNull(topics, "topics is null")), context, callback);
    }

    @Override
    public <C> void subscribe(TopicSelector topics, C context, CompletionContextCallback<C> callback) {
        // This variant reports through a ReferenceCallback instead of returning a future. Success
        // calls onComplete(context), and any failure calls onDiscard(context).
        subscribeService.sendCommand(
            requireNonNull(topics, "topics is null").getExpression(),
            new CallbackResponseHandler<>(context, requireNonNull(callback, "callback is null")));
    }

    @Override
    public void unsubscribe(String topics, CompletionCallback callback) throws IllegalArgumentException {
        unsubscribe(topicSelectorParser.parse(requireNonNull(topics, "topics is null")), callback);
    }

    @Override
    public void unsubscribe(TopicSelector topics, CompletionCallback callback) {
        // Mirrors subscribe: the callback becomes the context, and the shared adapter forwards the
        // outcome to it.
        unsubscribe(topics, requireNonNull(callback, "callback is null"), COMPLETION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void unsubscribe(String topics, C context, CompletionContextCallback<C> callback)
            throws IllegalArgumentException {
        unsubscribe(topicSelectorParser.parse(requireNonNull(topics, "topics is null")), context, callback);
    }

    @Override
    public <C> void unsubscribe(TopicSelector topics, C context, CompletionContextCallback<C> callback) {
        // Same reply handling as subscribe, but sent on the unsubscribe service.
        unsubscribeService.sendCommand(
            requireNonNull(topics, "topics is null").getExpression(),
            new CallbackResponseHandler<>(context, requireNonNull(callback, "callback is null")));
    }

    @Override
    public CompletableFuture<Object> setTopicDetailsLevel() {
        // Only servers on protocols earlier than 19 need an explicit request for full topic
        // details. For them, the service is looked up now rather than in the constructor. Newer
        // protocols get an already completed future holding null, and nothing is sent.
        if (getProtocolVersion().isEarlierThan(ProtocolVersion.PROTOCOL_19_VERSION)) {
            return internalSession().getServiceLocator()
                .obtainService(CommonServices.SET_TOPIC_DETAILS_LEVEL)
                .sendCommand(SetTopicDetailsLevelRequest.FULL)
                .thenApply(Functions.identity());
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void disableValueCaching() {
        // Delegates to the routing that holds the streams. Caching is changed there, not in this
        // class.
        topicRouting.disableValueCaching();
    }

    @Override
    public boolean supportsMissingTopicNotifications() {
        // Support depends only on the negotiated protocol version, which must be 11 or later.
        return getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_11_VERSION);
    }

    @Override
    public CompletableFuture<Void> notifyMissingTopic(
            TopicSelector selector,
            Map<String, String> sessionProperties,
            List<String> serverNames,
            List<Long> serverIds) {

        // Uses whichever propagator the constructor selected. On protocols before 23, only the
        // selector and the "$SessionId" property are used.
        return missingTopicPropagator.propagate(selector, sessionProperties, serverNames, serverIds);
    }

    @Override
    public <T> CompletableFuture<?> set(String path, Class<T> valueClass, T value) {
        // With no constraint given, the update is sent with the unconstrained default.
        return this.set(path, valueClass, value, Unconstrained.get());
    }

    @Override
    public <T> CompletableFuture<?> set(
            String path,
            Class<T> valueClass,
            T value,
            UpdateConstraint constraint) {
        // The data type is resolved from the value class. It is used both to serialise the value
        // and to derive the topic type sent with the request.
        final DataType<T> dataType = dataTypes.getByClass(valueClass);

        final IBytes serialisedValue;
        // A null value is only accepted for int64, double and string topics.
        if (value == null
            && !Long.class.isAssignableFrom(valueClass)
            && !Double.class.isAssignableFrom(valueClass)
            && !String.class.isAssignableFrom(valueClass)) {
            // This check runs before serialisation and before anything is sent. For example,
            // set(path, String.class, null) passes on to toBytes, while a null value with a class
            // that is not assignable to Long, Double or String throws here.
            throw new NullPointerException("null can only be passed for int64, double or string topics");
        }

        // The generic toBytes result is cast to IBytes, because the request takes IBytes.
        serialisedValue = (IBytes) dataType.toBytes(value);

        // The request carries the topic type derived from the value's data type, together with the
        // path, the bytes and the constraint. The reply is Void.
        return setTopicService.sendCommand(new SetTopicRequest(
            path,
            DataTypesImpl.toTopicType(dataType),
            serialisedValue,
            constraint))
            .thenApply(Functions.identity());
    }

    @Override
    public <T> CompletableFuture<TopicCreationResult> addAndSet(
            String path,
            TopicSpecification specification,
            Class<T> valueClass,
            T value) {
        return this.addAndSet(path, specification, valueClass, value, Unconstrained.get());
    }

    @Override
    public <T> CompletableFuture<TopicCreationResult> addAndSet(
            String path,
            TopicSpecification specification,
            Class<T> valueClass,
            T value,
            UpdateConstraint constraint) {
        // Data types are compared by reference, so the mapping and the registry must return the
        // same instance for matching types. Time-series specifications skip the check, because the
        // value class then describes the event values, not the topic type.
        final DataType<?> specDataType = topicTypeToDataType.get(specification.getType());
        final DataType<T> valueDataType = dataTypes.getByClass(valueClass);
        if (specDataType != valueDataType && specification.getType() != TopicType.TIME_SERIES) {
            throw new IllegalArgumentException("The specification and value have different data types");
        }

        final IBytes serialisedValue;
        // A null value is only accepted for int64, double and string topics.
        if (value == null
            && !Long.class.isAssignableFrom(valueClass)
            && !Double.class.isAssignableFrom(valueClass)
            && !String.class.isAssignableFrom(valueClass)) {
            throw new NullPointerException("null can only be passed for int64, double or string topics");
        }

        serialisedValue = (IBytes) valueDataType.toBytes(value);

        // The specification is sent as given, with the serialised value. The server's
        // AddTopicResult is mapped so that CREATED becomes TopicCreationResult.CREATED and any
        // other result becomes EXISTS.
        return addAndSetTopicService.sendCommand(new AddAndSetTopicRequest(
            path,
            specification,
            serialisedValue,
            constraint))
            .thenApply(addResult -> addResult == TopicControl.AddTopicResult.CREATED
                ? TopicCreationResult.CREATED
                : TopicCreationResult.EXISTS);
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(String path, Class<T> valueClass) {
        // Delegates with the unconstrained default, and with no specification set on the builder.
        return createUpdateStream(path, valueClass, Unconstrained.get());
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(
            String path,
            Class<T> valueClass,
            UpdateConstraint constraint) {
        // Each call builds a new stream through a fresh builder. Only the constraint is set before
        // build.
        return newUpdateStreamBuilder()
            .constraint(constraint)
            .build(path, valueClass);
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(
            String path,
            TopicSpecification specification,
            Class<T> valueClass) {
        // Delegates with the unconstrained default, keeping the given specification.
        return createUpdateStream(path, specification, valueClass, Unconstrained.get());
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(
            String path,
            TopicSpecification specification,
            Class<T> valueClass,
            UpdateConstraint constraint) {
        // Same as the constrained overload, but the builder also receives the topic specification
        // before the stream is built for the path and value class.
        return newUpdateStreamBuilder()
            .constraint(constraint)
            .specification(specification)
            .build(path, valueClass);
    }

    @Override
    public UpdateStream.Builder newUpdateStreamBuilder() {
        // A new builder is created on every call. It shares the final service references, the type
        // mapping and the registry, but builder settings are never shared between callers.
        return new UpdateStreamBuilder(
            this.createUpdateStreamService,
            this.createUpdateStreamAndSetService,
            this.streamAddTopicService,
            this.streamAddAndSetTopicService,
            this.checkUpdateStreamService,
            this.streamSetTopicService,
            this.streamApplyDeltaService,
            this.topicTypeToDataType,
            this.dataTypes);
    }

    @Override
    public CompletableFuture<TopicUpdate.JsonPatchResult> applyJsonPatch(String path, String patch) {
        // Applies the patch with the unconstrained default.
        return applyJsonPatch(path, patch, Unconstrained.get());
    }

    @Override
    public CompletableFuture<TopicUpdate.JsonPatchResult> applyJsonPatch(
            String path,
            String patch,
            UpdateConstraint constraint) {
        // Path, patch and constraint are null-checked before the request is built, so a null
        // argument throws at once and sends nothing.
        return applyJsonPatchService
            .sendCommand(new ApplyJSONPatchRequest(
                requireNonNull(path, "path is null"),
                requireNonNull(patch, "patch is null"),
                requireNonNull(constraint, "constraint is null")))
            .thenApply(response -> {
                // The Integer reply is unboxed to an int. A negative value means the patch
                // applied; a value of zero or more is the index of the operation that failed.
                final int operation = response;
                return new JsonPatchResultImpl(operation);
            });
    }

    @Override
    public CompletableFuture<TopicView> createTopicView(String name, String specification)
        throws IllegalArgumentException {
        // Argument errors are raised synchronously, before any command is sent. A null name throws
        // NullPointerException, an empty name throws IllegalArgumentException, and a null
        // specification throws NullPointerException.
        if (requireNonNull(name, "name is null").isEmpty()) {
            throw new IllegalArgumentException("Name cannot be an empty string.");
        }
        return createTopicViewService
            .sendCommand(new NamedTopicViewSpecification(name, requireNonNull(specification, "specification is null")))
            .thenCompose(result -> {
                // thenCompose lets a result that is not a success become an exceptionally
                // completed future. That future carries a ScriptException with the server's error
                // reports, instead of a view.
                if (result.isSuccess()) {
                    return CompletableFuture.completedFuture(result.getView());
                } else {
                    final List<ErrorReport> errors = result.getErrors();
                    final CompletableFuture<TopicView> future = new CompletableFuture<>();
                    future.completeExceptionally(new ScriptException(
                        "Failed to create topic view '" + name + "'",
                        errors));
                    return future;
                }
            });
    }

    @Override
    public CompletableFuture<List<TopicView>> listTopicViews() {
        // The list service takes a Void request, so null is sent. The views are taken out of the
        // result object.
        return listTopicViewsService
            .sendCommand(null)
            .thenApply(ListTopicViewsResult::getViews);
    }

    @Override
    public CompletableFuture<?> removeTopicView(String name) {
        // The name is the whole request. Identity mapping gives the caller a separate dependent
        // future.
        return removeTopicViewService.sendCommand(requireNonNull(name, "name is null."))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<TopicView> getTopicView(String name) {
        // The view is taken out of the server's GetTopicViewResult.
        return getTopicViewService
                .sendCommand(requireNonNull(name, "name is null."))
                .thenApply(GetTopicViewResult::getView);
    }

    /**
     * Bridges a ReferenceCallback on Void to a CompletionContextCallback. It holds the caller's
     * context and hands it back unchanged on completion or discard.
     */
    private static final class CallbackResponseHandler<C> implements ReferenceCallback<Void> {
        private final CompletionContextCallback<C> theCallback;
        private final C theContext;

        CallbackResponseHandler(C context, CompletionContextCallback<C> callback) {
            this.theCallback = callback;
            this.theContext = context;
        }

        @Override
        public void onResponse(Void response) {
            theCallback.onComplete(theContext);
        }

        @Override
        public void onFailure(Throwable reason) {
            // The failure reason is not passed on. Every failure, of any kind, reaches the caller
            // as onDiscard with the original context.
            theCallback.onDiscard(theContext);
        }
    }

    /**
     * Adapter for Topics.CompletionCallback to Topics.CompletionContextCallback.
     */
    @Immutable
    private static class CompletionContextCallbackAdapter
            implements CompletionContextCallback<CompletionCallback> {
        /**
         * Here the context is itself the user's callback, so the adapter simply forwards the
         * no-argument form.
         */
        @Override
        public void onDiscard(CompletionCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onComplete(CompletionCallback callback) {
            callback.onComplete();
        }
    }

    @Override
    public FetchRequest<Void> fetchRequest() {
        // Each call returns a new request built on the shared fetch context, so settings on one
        // request do not affect another.
        return new FetchRequestImpl<>(fetchContext);
    }

    @Override
    public CompletableFuture<Void> putBranchMappingTable(SessionTrees.BranchMappingTable branchMappingTable) {
        // The table is null-checked before sending. The reply is Void.
        return putBranchMappingTableService
                .sendCommand(requireNonNull(branchMappingTable, "branchMappingTable is null"))
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<List<String>> listSessionTreeBranchesWithMappings() {
        // The service takes a Void request, so null is sent. Identity mapping exposes the
        // SessionTreeBranchList reply as the List of branch names.
        return getSessionTreeBranchesWithMappingsService
                .sendCommand(null)
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<SessionTrees.BranchMappingTable> getBranchMappingTable(String sessionTreeBranch) {
        // The branch name is the whole request. The mapping table comes back as the reply.
        return getBranchMappingTableService
                .sendCommand(requireNonNull(sessionTreeBranch, "sessionTreeBranch is null"))
                .thenApply(Functions.identity());
    }

    @Override
    public TopicRouting getTopicRouting() {
        // Returns the same router instance that all stream registrations in this class use.
        return topicRouting;
    }

    /**
     * Wraps the failed-operation index from the apply-JSON-patch reply. A negative value means
     * there was no failed operation.
     */
    private static final class JsonPatchResultImpl implements TopicUpdate.JsonPatchResult {
        private final int failedOperation;

        private JsonPatchResultImpl(int failedOperation) {
            this.failedOperation = failedOperation;
        }

        @Override
        public Optional<Integer> failedOperation() {
            // For example, a reply of -1 gives Optional.empty(), and a reply of 2 gives
            // Optional.of(2).
            return failedOperation < 0 ? Optional.empty() : Optional.of(failedOperation);
        }

        @Override
        public String toString() {
            return failedOperation < 0
                ? "Patch applied succesfully."
                : "Patch failed on operation <" + failedOperation + ">.";
        }
    }

    /**
     * Missing topic propagator for protocols earlier than version 23.
     */
    private static final class Protocol22MissingTopicPropagator implements MissingTopicPropagator {

        /**
         * The Boolean reply from the old protocol is received but ignored.
         */
        private final ServiceReference<MissingTopicPropagationRequest, Boolean> service;

        private Protocol22MissingTopicPropagator(
                ServiceReference<MissingTopicPropagationRequest, Boolean> service) {
            this.service = service;
        }

        @Override
        public CompletableFuture<Void> propagate(
                TopicSelector selector,
                Map<String, String> sessionProperties,
                List<String> serverNames,
                List<Long> serverIds) {
            // The session id is parsed from the "$SessionId" session property. Server names and
            // ids are not sent. The Boolean reply is discarded, so the returned future completes
            // with null whenever the command succeeds.
            return service
                .sendCommand(new MissingTopicPropagationRequest(
                    SessionIdImpl.parseString(sessionProperties.get("$SessionId")),
                    selector.getExpression()))
                .thenCompose(result -> CompletableFuture.completedFuture(null));
        }
    }

    /**
     * Missing topic propagator for protocol version 23 and later.
     */
    private static final class MissingTopicPropagatorImpl implements MissingTopicPropagator {
        /**
         * The reply is Void, and it is passed through unchanged.
         */
        private final ServiceReference<MissingTopicEvent, Void> service;

        private MissingTopicPropagatorImpl(ServiceReference<MissingTopicEvent, Void> service) {
            this.service = service;
        }

        @Override
        public CompletableFuture<Void> propagate(
                TopicSelector selector,
                Map<String, String> sessionProperties,
                List<String> serverNames,
                List<Long> serverIds) {
            // Sends the selector expression together with all session properties, server names and
            // server ids in one event.
            return service
                .sendCommand(new MissingTopicEvent(selector.getExpression(), sessionProperties, serverNames, serverIds))
                .thenApply(Functions.identity());
        }
    }

    /**
     * Missing topic propagator. Strategy to select propagator for the protocol version.
     */
    private interface MissingTopicPropagator {
        /**
         * Implementations send the missing-topic notification and complete with null when the
         * server accepts it.
         */
        CompletableFuture<Void> propagate(
                TopicSelector selector,
                Map<String, String> sessionProperties,
                List<String> serverNames,
                List<Long> serverIds);
    }
}
