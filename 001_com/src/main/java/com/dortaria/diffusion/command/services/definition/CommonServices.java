package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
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
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.types.ErrorReportList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Definitions of the common services, with a table of definitions indexed by
 * service ID.
 */
public final class CommonServices {

    /**
     * Lookup table from service ID to definition; the class comment describes it as indexed by
     * service ID, so an ID is a valid index only from 0 to 195, with a negative or larger ID
     * throwing ArrayIndexOutOfBoundsException and a slot with no definition reading as null. The
     * reference is final, but the array is public and its elements stay writable by any caller,
     * which is the mutable public static field that the suppressed MS_PKGPROTECT warning reports.
     * Static fields are initialised in declaration order, so this array is created before any of
     * the definitions below are constructed; moved below them, it would still be null while they
     * are built. Its length must stay above the highest ID stored in it.
     */
    @SuppressFBWarnings("MS_PKGPROTECT")
    public static final ServiceDefinition<?, ?>[] BY_SERVICE_ID = new ServiceDefinition<?, ?>[196];

    /**
     * Session subscribe command.
     */
    public static final ServiceDefinition<String, Void> SUBSCRIBE = new ServiceDefinition3();

    /**
     * Session unsubscribe command.
     */
    public static final ServiceDefinition<String, Void> UNSUBSCRIBE = new ServiceDefinition4();

    /**
     * Change security principal command.
     */
    public static final ServiceDefinition<ChangePrincipalRequest, Boolean> CHANGE_PRINCIPAL =
        new ServiceDefinition5();

    /**
     * Subscribe control client to paths.
     */
    public static final ServiceDefinition<SubscriptionRequest, Void> SUBSCRIBE_CONTROL =
        new ServiceDefinition10();

    /**
     * Unsubscribe control client from paths.
     */
    public static final ServiceDefinition<SubscriptionRequest, Void> UNSUBSCRIBE_CONTROL =
        new ServiceDefinition11();

    /**
     * Queue event handler.
     */
    public static final ServiceDefinition<QueueEventRequest, Void> QUEUE_EVENT_HANDLER =
        new ServiceDefinition13();

    /**
     * Close an active session.
     */
    public static final ServiceDefinition<CloseClientRequest, Void> CLOSE_CLIENT =
        new ServiceDefinition14();

    /**
     * Set queue conflation for a client.
     */
    public static final ServiceDefinition<SetClientQueueConflationRequest, Void> SET_CLIENT_CONFLATION =
        new ServiceDefinition15();

    /**
     * Register a control client with the server
     */
    public static final ServiceDefinition<ControlRegistrationRequestImpl, Void> SERVER_CONTROL_REGISTRATION =
        new ServiceDefinition18();

    /**
     * Deregister a control client with the server
     */
    public static final ServiceDefinition<ControlRegistrationParameters, Void> SERVER_CONTROL_DEREGISTRATION =
        new ServiceDefinition19();

    /**
     * Register a topic control client with the server
     */
    public static final ServiceDefinition<TopicControlRegistrationRequest, Void> TOPIC_CONTROL_REGISTRATION =
        new ServiceDefinition20();

    /**
     * Deregister a topic control client with the server
     */
    public static final ServiceDefinition<TopicControlRegistrationParameters, Void> TOPIC_CONTROL_DEREGISTRATION =
        new ServiceDefinition21();

    /**
     * Missing topic propagation.
     */
    public static final ServiceDefinition<MissingTopicPropagationRequest, Boolean> MISSING_TOPIC_PROPAGATION =
        new ServiceDefinition49();

    /**
     * Missing topic request.
     */
    public static final ServiceDefinition<MissingTopicRequest, Boolean> MISSING_TOPIC =
        new ServiceDefinition50();

    /**
     * System ping.
     */
    public static final ServiceDefinition<PingRequest, PingResponse> SYSTEM_PING =
        new ServiceDefinition55();

    /**
     * User ping.
     */
    public static final ServiceDefinition<PingRequest, PingResponse> USER_PING =
        new ServiceDefinition56();

    /**
     * Request command to get the system authentication configuration.
     */
    public static final ServiceDefinition<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration>
        GET_SYSTEM_AUTHENTICATION = new ServiceDefinition57();

    /**
     * Request command to update the system authentication configuration.
     */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SYSTEM_AUTHENTICATION =
        new ServiceDefinition58();

    /**
     * Request command to get the security configuration.
     */
    public static final ServiceDefinition<Void, SecurityControl.SecurityConfiguration> GET_SECURITY =
        new ServiceDefinition59();

    /**
     * Request command to update the security configuration.
     */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SECURITY =
        new ServiceDefinition60();

    /**
     * Message receiver control client - registration.
     */
    @Deprecated
    public static final ServiceDefinition<MessageReceiverControlRegistrationRequest, Void>
        MESSAGE_RECEIVER_CONTROL_REGISTRATION = new ServiceDefinition63();

    /**
     * Message receiver control client - deregistration.
     */
    @Deprecated
    public static final ServiceDefinition<MessageReceiverControlRegistrationParameters, Void>
        MESSAGE_RECEIVER_CONTROL_DEREGISTRATION = new ServiceDefinition64();

    /**
     * Filtered subscription.
     */
    public static final ServiceDefinition<SessionFilterAndTopicSelector, CountOrParserErrors>
        FILTER_SUBSCRIBE = new ServiceDefinition65();

    /**
     * Filtered unsubscription.
     */
    public static final ServiceDefinition<SessionFilterAndTopicSelector, CountOrParserErrors>
        FILTER_UNSUBSCRIBE = new ServiceDefinition66();

    /**
     * Get the properties of (potentially other) sessions.
     */
    public static final ServiceDefinition<GetSessionPropertiesRequest, GetSessionPropertiesResult>
        GET_SESSION_PROPERTIES = new ServiceDefinition67();

    /**
     * Set the topic details level.
     */
    public static final ServiceDefinition<SetTopicDetailsLevelRequest, Void> SET_TOPIC_DETAILS_LEVEL =
        new ServiceDefinition68();

    /**
     * Register to receive information about the properties of (potentially other) sessions.
     */
    @Deprecated
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void>
        SESSION_PROPERTIES_REGISTRATION = new ServiceDefinition69();

    /**
     * Register to receive information about the properties of (potentially other) sessions.
     */
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void>
        SESSION_PROPERTIES_REGISTRATION_2 = new ServiceDefinition81();

    /**
     * Remove topics from the topic tree.
     */
    public static final ServiceDefinition<RemoveTopicsRequest, Integer> TOPIC_REMOVAL =
        new ServiceDefinition83();

    /**
     * Perform a query over a range of time-series events.
     */
    public static final ServiceDefinition<RangeQueryRequest, RangeQueryResult> RANGE_QUERY =
        new ServiceDefinition84();

    /**
     * Send application messages.
     */
    public static final ServiceDefinition<MessagingSendRequest, MessagingResponse> MESSAGING_SEND =
        new ServiceDefinition85();

    /**
     * Receive application messages at the server.
     */
    public static final ServiceDefinition<MessagingClientSendRequest, MessagingResponse> MESSAGING_RECEIVER_SERVER =
        new ServiceDefinition86();

    /**
     * Receive application messages at a client.
     */
    public static final ServiceDefinition<MessagingClientForwardSendRequest, MessagingResponse>
        MESSAGING_RECEIVER_CLIENT = new ServiceDefinition88();

    /**
     * Cancel a topic notification.
     */
    public static final ServiceDefinition<ConversationId, Void> TOPIC_NOTIFICATION_DEREGISTRATION =
        new ServiceDefinition91();

    /**
     * Select topics for notifications.
     */
    public static final ServiceDefinition<TopicNotificationSelection, Void> TOPIC_NOTIFICATION_SELECTION =
        new ServiceDefinition94();

    /**
     * Deselect topics for notifications.
     */
    public static final ServiceDefinition<TopicNotificationSelection, Void> TOPIC_NOTIFICATION_DESELECTION =
        new ServiceDefinition95();

    /**
     * Register a message receiver control client with the server
     */
    public static final ServiceDefinition<MessageReceiverControlRegistrationRequest, Void>
        MESSAGING_RECEIVER_CONTROL_REGISTRATION = new ServiceDefinition97();

    /**
     * Deregister a message receiver control client with the server
     */
    public static final ServiceDefinition<MessageReceiverControlRegistrationParameters, Void>
        MESSAGING_RECEIVER_CONTROL_DEREGISTRATION = new ServiceDefinition98();

    /**
     * Time Series: append an event.
     */
    public static final ServiceDefinition<TimeSeriesAppendRequest, TimeSeries.EventMetadata>
        TIME_SERIES_APPEND = new ServiceDefinition99();

    /**
     * Time Series: edit an event.
     */
    public static final ServiceDefinition<TimeSeriesEditRequest, TimeSeries.EventMetadata>
        TIME_SERIES_EDIT = new ServiceDefinition100();

    /**
     * Send application messages to clients based on a filter.
     */
    public static final ServiceDefinition<MessagingClientFilterSendRequest, CountOrParserErrors>
        MESSAGING_FILTER_SENDER = new ServiceDefinition102();

    /**
     * Set the properties of (potentially other) sessions.
     */
    public static final ServiceDefinition<SetSessionPropertiesRequest, SetSessionPropertiesResult>
        SET_SESSION_PROPERTIES = new ServiceDefinition105();

    /**
     * Set the properties of sessions matching a filter.
     */
    public static final ServiceDefinition<SetSessionPropertiesFilterRequest, CountOrParserErrors>
        SET_SESSION_PROPERTIES_FILTER = new ServiceDefinition106();

    /**
     * Add a topic to the topic tree.
     */
    public static final ServiceDefinition<TopicAddRequest, TopicControl.AddTopicResult>
        TOPIC_ADD = new ServiceDefinition112();

    /**
     * Acquire session lock.
     */
    public static final ServiceDefinition<SessionLockRequest, SessionLockAcquisition>
        ACQUIRE_SESSION_LOCK = new ServiceDefinition114();

    /**
     * Cancel acquire session lock.
     */
    public static final ServiceDefinition<SessionLockRequestCancellation, Void>
        CANCEL_ACQUIRE_SESSION_LOCK = new ServiceDefinition115();

    /**
     * Release session lock.
     */
    public static final ServiceDefinition<SessionLockAcquisition, Boolean>
        RELEASE_SESSION_LOCK = new ServiceDefinition116();

    /**
     * Fetch events from a topic.
     */
    public static final ServiceDefinition<FetchQuery, FetchQueryResult> FETCH_QUERY =
        new ServiceDefinition117();

    /**
     * Set a topic value.
     */
    public static final ServiceDefinition<SetTopicRequest, Void> SET_TOPIC =
        new ServiceDefinition118();

    /**
     * Add an authenticator to the server.
     */
    public static final ServiceDefinition<AuthenticatorRegistrationRequest, Void> AUTHENTICATOR_REGISTRATION =
        new ServiceDefinition119();

    /**
     * Authenticate a client with the server.
     */
    public static final ServiceDefinition<AuthenticatorRequest, AuthenticatorResponse> AUTHENTICATOR =
        new ServiceDefinition120();

    /**
     * Remove an authenticator from the server.
     */
    public static final ServiceDefinition<AuthenticatorRegistrationParameters, Void> AUTHENTICATOR_DEREGISTRATION =
        new ServiceDefinition121();

    /**
     * Add and set topic.
     */
    public static final ServiceDefinition<AddAndSetTopicRequest, TopicControl.AddTopicResult>
        ADD_AND_SET_TOPIC = new ServiceDefinition122();

    /**
     * Change authorisation roles.
     */
    public static final ServiceDefinition<ChangeAuthorisationRolesRequest, Void>
        CHANGE_AUTHORISATION_ROLES = new ServiceDefinition123();

    /**
     * Change authorisation roles filter.
     */
    public static final ServiceDefinition<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors>
        CHANGE_AUTHORISATION_ROLES_FILTER = new ServiceDefinition124();

    /**
     * Create update stream.
     */
    public static final ServiceDefinition<CreateUpdateStreamRequest, CreateUpdateStreamResponse>
        CREATE_UPDATE_STREAM = new ServiceDefinition125();

    /**
     * Create update stream and set.
     */
    public static final ServiceDefinition<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse>
        CREATE_UPDATE_STREAM_AND_SET = new ServiceDefinition126();

    /**
     * Check update stream.
     */
    public static final ServiceDefinition<UpdateStreamId, Void> CHECK_UPDATE_STREAM =
        new ServiceDefinition127();

    /**
     * Stream set topic.
     */
    public static final ServiceDefinition<UpdateStreamRequest, Void> STREAM_SET_TOPIC =
        new ServiceDefinition128();

    /**
     * Stream apply delta.
     */
    public static final ServiceDefinition<UpdateStreamRequest, Void> STREAM_APPLY_DELTA =
        new ServiceDefinition129();

    /**
     * Stream add topic.
     */
    public static final ServiceDefinition<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse>
        STREAM_ADD_TOPIC = new ServiceDefinition130();

    /**
     * Stream add and set.
     */
    public static final ServiceDefinition<AddAndSetTopicRequest, UpdateStreamAddTopicResponse>
        STREAM_ADD_AND_SET_TOPIC = new ServiceDefinition131();

    /**
     * Fetch log entries.
     */
    public static final ServiceDefinition<LogEntriesRequest, LogEntriesResponse>
        FETCH_LOG_ENTRIES = new ServiceDefinition132();

    /**
     * Put session metric collector.
     */
    public static final ServiceDefinition<Metrics.SessionMetricCollector, ErrorReportList>
        PUT_SESSION_METRIC_COLLECTOR = new ServiceDefinition135();

    /**
     * Remove session metric collector.
     */
    public static final ServiceDefinition<String, Void> REMOVE_SESSION_METRIC_COLLECTOR =
        new ServiceDefinition136();

    /**
     * List session metric collectors.
     */
    public static final ServiceDefinition<Void, SessionMetricCollectorList>
        LIST_SESSION_METRIC_COLLECTORS = new ServiceDefinition137();

    /**
     * Create topic view.
     */
    public static final ServiceDefinition<NamedTopicViewSpecification, CreateTopicViewResult>
        CREATE_TOPIC_VIEW = new ServiceDefinition138();

    /**
     * Remove topic view.
     */
    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_VIEW =
        new ServiceDefinition139();

    /**
     * List topic views.
     */
    public static final ServiceDefinition<Void, ListTopicViewsResult>
        LIST_TOPIC_VIEWS = new ServiceDefinition141();

    /**
     * Get server metrics.
     */
    public static final ServiceDefinition<Void, ServerMetrics>
        GET_SERVER_METRICS = new ServiceDefinition142();

    /**
     * List global permissions.
     */
    public static final ServiceDefinition<Void, GlobalPermissionsSet>
        LIST_GLOBAL_PERMISSIONS = new ServiceDefinition143();

    /**
     * List path permissions.
     */
    public static final ServiceDefinition<String, PathPermissionsSet>
        LIST_PATH_PERMISSIONS = new ServiceDefinition144();

    /**
     * Get metrics for a measured entity class.
     */
    public static final ServiceDefinition<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics>
        GET_MEASURED_ENTITY_CLASS_METRICS = new ServiceDefinition145();

    /**
     * Put topic metric collector.
     */
    public static final ServiceDefinition<Metrics.TopicMetricCollector, Void>
        PUT_TOPIC_METRIC_COLLECTOR = new ServiceDefinition146();

    /**
     * Remove topic metric collector.
     */
    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_METRIC_COLLECTOR =
        new ServiceDefinition147();

    /**
     * List topic metric collectors.
     */
    public static final ServiceDefinition<Void, TopicMetricCollectorList>
        LIST_TOPIC_METRIC_COLLECTORS = new ServiceDefinition148();

    /**
     * Fetch JMX values.
     */
    public static final ServiceDefinition<JmxFetchRequest, JmxFetchResponse>
        FETCH_JMX_VALUES = new ServiceDefinition149();

    /**
     * Apply JSON patch to a topic.
     */
    public static final ServiceDefinition<ApplyJSONPatchRequest, Integer>
        APPLY_JSON_PATCH = new ServiceDefinition151();

    /**
     * Create a remote server.
     */
    public static final ServiceDefinition<RemoteServerDefinition, CreateRemoteServerResult>
        CREATE_REMOTE_SERVER = new ServiceDefinition157();

    /**
     * Remove a remote server.
     */
    public static final ServiceDefinition<String, Void>
        REMOVE_REMOTE_SERVER = new ServiceDefinition158();

    /**
     * Replace a server licence.
     */
    public static final ServiceDefinition<IBytes, ReplaceLicenceResponse> REPLACE_LICENCE =
        new ServiceDefinition159();

    /**
     * Close active sessions matching a filter.
     */
    public static final ServiceDefinition<String, CountOrParserErrors> CLOSE_CLIENT_FILTER =
        new ServiceDefinition162();

    /**
     * Set queue conflation for active sessions matching a filter.
     */
    public static final ServiceDefinition<SetClientQueueConflationFilterRequest, CountOrParserErrors>
        SET_CLIENT_CONFLATION_FILTER = new ServiceDefinition163();

    /**
     * List remote servers.
     */
    public static final ServiceDefinition<Void, ListRemoteServersResult> LIST_REMOTE_SERVERS =
        new ServiceDefinition164();

    /**
     * Check a remote server.
     */
    public static final ServiceDefinition<String, RemoteServers.CheckRemoteServerResult> CHECK_REMOTE_SERVER =
        new ServiceDefinition165();

    /**
     * Time Series: append an event with explicit timestamp.
     */
    public static final ServiceDefinition<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata>
        TIME_SERIES_TIMESTAMP_APPEND = new ServiceDefinition166();

    /**
     * Session fetch query.
     */
    public static final ServiceDefinition<SessionFetchQuery, SessionFetchQueryResult> SESSION_FETCH =
        new ServiceDefinition168();

    /**
     * Client request through the gateway.
     */
    public static final ServiceDefinition<GatewayClientRequest, GatewayResponse> GATEWAY_CLIENT_REQUEST =
        new ServiceDefinition170();

    /**
     * A request to the gateway.
     */
    public static final ServiceDefinition<GatewayRequest, GatewayResponse> GATEWAY_REQUEST =
        new ServiceDefinition171();

    /**
     * Register a client with the gateway.
     */
    public static final ServiceDefinition<GatewayClientKey, Void> REGISTER_GATEWAY_CLIENT =
        new ServiceDefinition173();

    /**
     * Remove a client from the gateway.
     */
    public static final ServiceDefinition<GatewayClientKey, Void> REMOVE_GATEWAY_CLIENT =
        new ServiceDefinition174();

    /**
     * Retrieves the list of gateway clients.
     */
    public static final ServiceDefinition<Void, GatewayClientList> GET_GATEWAY_CLIENTS =
        new ServiceDefinition175();

    /**
     * Puts a branch mapping table.
     */
    public static final ServiceDefinition<SessionTrees.BranchMappingTable, Void> PUT_BRANCH_MAPPING_TABLE =
        new ServiceDefinition176();

    /**
     * Retrieves the session tree branches that have mappings.
     */
    public static final ServiceDefinition<Void, SessionTreeBranchList>
        GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS = new ServiceDefinition177();

}
