/*
 * Builds a registry of service definitions. Each one pairs a numeric service id and a name with
 * the serialisers for its request and its reply, chosen per session from the client type and
 * protocol number. Each public constant holds one instance of a private nested class, and the
 * static block then stores every constant at the index equal to its id in BY_SERVICE_ID, so
 * finding a definition by id is a single array read. A two-way definition overrides
 * requestSerialiserFor and responseSerialiserFor, while a definition that also implements
 * OneWayServiceDefinition overrides only the request side. Each override tests its newest protocol
 * tier first, falls through to older tiers, and returns null when no tier admits the session;
 * otherwise it fetches the chosen serialiser class from the SerialisationContext it is given.
 */
package com.dortaria.diffusion.command.services.definition;

import static com.dortaria.diffusion.api.internal.connection.ClientType.PYTHON;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellationSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol14UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol22UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol5UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol9UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.FilterResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullCountOrParserSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullIntegerSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol16SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol28SessionEventListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelectorSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelectionSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol15FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol16FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol17FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol18FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol28FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol28FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKeySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationResponseSerialiser;
import com.dortaria.diffusion.command.commands.gateway.Protocol24GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequestSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.commands.log.Protocol15LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.Protocol18LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.commands.security.Protocol14PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.Protocol22PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.SecurityConfigurationSerialiser;
import com.dortaria.diffusion.command.commands.security.SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuerySerialiser;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.Protocol28ListMetricAlertsResultSerialiser;
import com.dortaria.diffusion.metrics.alerts.Protocol28SetMetricAlertRequestSerialiser;
import com.dortaria.diffusion.metrics.alerts.Protocol28SetMetricAlertResultSerialiser;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.servers.CheckRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.Protocol18CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol18ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol18RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol23CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol25CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol25ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol25RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistration;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistrationSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableSerialiser;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchListSerialiser;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsSerialiser;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.Protocol16MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol21MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol26MetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol26MetricsResultSerialiser;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.ServerMetricsSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol24TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol24TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequestSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol26CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol26CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol26UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol27CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol27CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol27UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamIdSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.CreateTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.GetTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResultSerialiser;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecificationSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshotSerialiser;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Definitions of the common services, with a table of definitions indexed by
 * service ID.
 */
public final class CommonServices {

    /**
     * The array has 196 slots so that the largest id stored, 195, fits. An id with no service
     * leaves its slot null, so looking it up yields null, and an index of 196 or more, or a
     * negative one, throws ArrayIndexOutOfBoundsException. The annotation silences the SpotBugs
     * MS_PKGPROTECT report for this public static array, whose slots any caller can overwrite.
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
    /**
     * Service definition for getting the branch mapping table of a session tree.
     */
    public final static ServiceDefinition<String,SessionTrees.BranchMappingTable> GET_BRANCH_MAPPING_TABLE =
        new ServiceDefinition178();

    /**
     * The service definition for propagating missing topic notifications.
     */
    public final static ServiceDefinition<MissingTopicEvent, Void> MISSING_TOPIC_PROPAGATOR =
        new ServiceDefinition179();

    /**
     * Service definition for gateway registration
     */
    public final static ServiceDefinition<GatewayClient,GatewayRegistrationResponse> GATEWAY_REGISTRATION =
        new ServiceDefinition180();

    /**
     * Service definition for saving a configuration for a gateway
     */
    public final static ServiceDefinition<GatewayClient,Void> GATEWAY_SAVE_CONFIGURATION =
        new ServiceDefinition181();


    /**
     * Service definition for getting a topic view.
     */
    public final static ServiceDefinition<String,GetTopicViewResult> GET_TOPIC_VIEW =
        new ServiceDefinition182();

    /**
     * Service definition for gateway validation
     */
    public final static ServiceDefinition<GatewayValidationRequest,Gateway.GatewayValidationResponse> GATEWAY_VALIDATION =
        new ServiceDefinition183();

    /**
     * Service definition for registering a secondary acceptor
     */
    public final static ServiceDefinition<SecondaryAcceptorRegistration,Void> SECONDARY_ACCEPTOR_REGISTRATION =
        new ServiceDefinition184();

    /**
     * Service definition for getting a list of gateway client details
     */
    public final static ServiceDefinition<GatewayClientDetailListRequest,GatewayClientDetailList>
        GET_GATEWAY_CLIENT_DETAIL_LIST = new ServiceDefinition185();


    /**
     * Service definition for the get metrics service
     */
    public final static ServiceDefinition<SerializableMetricsRequest,MetricsResultImpl> GET_METRICS =
        new ServiceDefinition186();

    /**
     * Service definition for the set metric alert service
     */
    public final static ServiceDefinition<SetMetricAlertRequest,SetMetricAlertResult> SET_METRIC_ALERT =
        new ServiceDefinition187();

    /**
     * Service definition for the list metric alerts service
     */
    public final static ServiceDefinition<Void,ListMetricAlertsResult> LIST_METRIC_ALERTS =
        new ServiceDefinition188();

    /**
     * Service definition for the register session event listener service
     */
    public static final ServiceDefinition<SessionEventListenerRegistrationRequest,ErrorReportList>
        SESSION_EVENT_REGISTRATION = new ServiceDefinition189();

    /**
     * Service definition for deregistering session event listeners
     */
    public static final ServiceDefinition<ConversationId,Void> SESSION_EVENT_DEREGISTRATION
        = new ServiceDefinition190();

    /**
     * Service definition for the remove metric alert service
     */
    public final static ServiceDefinition<String,Void> REMOVE_METRIC_ALERT =
        new ServiceDefinition191();

    /**
     * Service definition for the usage snapshot service
     */
    public final static ServiceDefinition<UsageSnapshot,Void> USAGE_SNAPSHOT =
        new ServiceDefinition195();

    /**
     * Service definition for the notify unsubscription service
     */
    public final static OneWayServiceDefinition<UnsubscriptionNotification> NOTIFY_UNSUBSCRIPTION =
        new ServiceDefinition42();

    /**
     * Service definition for the session properties event service
     */
    @Deprecated
    public final static OneWayServiceDefinition<SessionPropertiesEvent> SESSION_PROPERTIES_EVENT =
        new ServiceDefinition70();

    /**
     * Service definition for the batched session properties event service.
     */
    public final static OneWayServiceDefinition<SessionPropertiesEventBatch> SESSION_PROPERTIES_EVENT_2 =
        new ServiceDefinition82();

    /**
     * Service definition for the notify subscription service
     */
    public final static OneWayServiceDefinition<TopicSpecificationInfo> NOTIFY_SUBSCRIPTION=
        new ServiceDefinition87();

    /**
     * Service definition for the TopicNotificationEvent service
     */
    public final static OneWayServiceDefinition<TopicNotificationEvent> TOPIC_NOTIFICATION_EVENTS=
        new ServiceDefinition92();

    /**
     * Service definition for the topic descendant events
     */
    public final static OneWayServiceDefinition<TopicDescendantEvent> TOPIC_DESCENDANT_EVENTS=
        new ServiceDefinition93();

    /**
     * Service definition for filter response service
     */
    public static final OneWayServiceDefinition<FilterResponse> FILTER_RESPONSE =
        new ServiceDefinition103();

	/**
	 * Private, so that the class only holds constants and is never instantiated.
	 */
	private CommonServices() {
	}

	// Index every definition by its service id
	static {
		// This block runs after every static field above has been initialised, because Java runs
		// static initialisers and static blocks in textual order, so no constant read here is
		// still null. Each slot matches the id that the constant's constructor passes: for
		// example, SUBSCRIBE is built with id 3 and stored at index 3. A new service needs both a
		// field and a line here; without the line, a lookup by its id yields null.
		BY_SERVICE_ID[3] = SUBSCRIBE;
		BY_SERVICE_ID[4] = UNSUBSCRIBE;
		BY_SERVICE_ID[5] = CHANGE_PRINCIPAL;
		BY_SERVICE_ID[10] = SUBSCRIBE_CONTROL;
		BY_SERVICE_ID[11] = UNSUBSCRIBE_CONTROL;
		BY_SERVICE_ID[13] = QUEUE_EVENT_HANDLER;
		BY_SERVICE_ID[14] = CLOSE_CLIENT;
		BY_SERVICE_ID[15] = SET_CLIENT_CONFLATION;
		BY_SERVICE_ID[18] = SERVER_CONTROL_REGISTRATION;
		BY_SERVICE_ID[19] = SERVER_CONTROL_DEREGISTRATION;
		BY_SERVICE_ID[20] = TOPIC_CONTROL_REGISTRATION;
		BY_SERVICE_ID[21] = TOPIC_CONTROL_DEREGISTRATION;
		BY_SERVICE_ID[49] = MISSING_TOPIC_PROPAGATION;
		BY_SERVICE_ID[50] = MISSING_TOPIC;
		BY_SERVICE_ID[55] = SYSTEM_PING;
		BY_SERVICE_ID[56] = USER_PING;
		BY_SERVICE_ID[57] = GET_SYSTEM_AUTHENTICATION;
		BY_SERVICE_ID[58] = UPDATE_SYSTEM_AUTHENTICATION;
		BY_SERVICE_ID[59] = GET_SECURITY;
		BY_SERVICE_ID[60] = UPDATE_SECURITY;
		// Slots 63 and 64 hold the deprecated message receiver registration pair. Slots 97 and 98
		// hold a later pair built on the same request and parameter types, whose tiers admit
		// sessions differently.
		BY_SERVICE_ID[63] = MESSAGE_RECEIVER_CONTROL_REGISTRATION;
		BY_SERVICE_ID[64] = MESSAGE_RECEIVER_CONTROL_DEREGISTRATION;
		BY_SERVICE_ID[65] = FILTER_SUBSCRIBE;
		BY_SERVICE_ID[66] = FILTER_UNSUBSCRIBE;
		BY_SERVICE_ID[67] = GET_SESSION_PROPERTIES;
		BY_SERVICE_ID[68] = SET_TOPIC_DETAILS_LEVEL;
		// Slot 69 holds the deprecated properties listener registration and slot 81 its
		// replacement. Both take SessionPropertiesListenerRegistrationRequest and the same
		// serialiser, and differ only in which sessions get one.
		BY_SERVICE_ID[69] = SESSION_PROPERTIES_REGISTRATION;
		BY_SERVICE_ID[81] = SESSION_PROPERTIES_REGISTRATION_2;
		BY_SERVICE_ID[83] = TOPIC_REMOVAL;
		BY_SERVICE_ID[84] = RANGE_QUERY;
		BY_SERVICE_ID[85] = MESSAGING_SEND;
		BY_SERVICE_ID[86] = MESSAGING_RECEIVER_SERVER;
		BY_SERVICE_ID[88] = MESSAGING_RECEIVER_CLIENT;
		BY_SERVICE_ID[91] = TOPIC_NOTIFICATION_DEREGISTRATION;
		BY_SERVICE_ID[94] = TOPIC_NOTIFICATION_SELECTION;
		BY_SERVICE_ID[95] = TOPIC_NOTIFICATION_DESELECTION;
		BY_SERVICE_ID[97] = MESSAGING_RECEIVER_CONTROL_REGISTRATION;
		BY_SERVICE_ID[98] = MESSAGING_RECEIVER_CONTROL_DEREGISTRATION;
		BY_SERVICE_ID[99] = TIME_SERIES_APPEND;
		BY_SERVICE_ID[100] = TIME_SERIES_EDIT;
		BY_SERVICE_ID[102] = MESSAGING_FILTER_SENDER;
		BY_SERVICE_ID[105] = SET_SESSION_PROPERTIES;
		BY_SERVICE_ID[106] = SET_SESSION_PROPERTIES_FILTER;
		BY_SERVICE_ID[112] = TOPIC_ADD;
		BY_SERVICE_ID[114] = ACQUIRE_SESSION_LOCK;
		BY_SERVICE_ID[115] = CANCEL_ACQUIRE_SESSION_LOCK;
		BY_SERVICE_ID[116] = RELEASE_SESSION_LOCK;
		BY_SERVICE_ID[117] = FETCH_QUERY;
		BY_SERVICE_ID[118] = SET_TOPIC;
		BY_SERVICE_ID[119] = AUTHENTICATOR_REGISTRATION;
		BY_SERVICE_ID[120] = AUTHENTICATOR;
		BY_SERVICE_ID[121] = AUTHENTICATOR_DEREGISTRATION;
		BY_SERVICE_ID[122] = ADD_AND_SET_TOPIC;
		BY_SERVICE_ID[123] = CHANGE_AUTHORISATION_ROLES;
		BY_SERVICE_ID[124] = CHANGE_AUTHORISATION_ROLES_FILTER;
		BY_SERVICE_ID[125] = CREATE_UPDATE_STREAM;
		BY_SERVICE_ID[126] = CREATE_UPDATE_STREAM_AND_SET;
		BY_SERVICE_ID[127] = CHECK_UPDATE_STREAM;
		BY_SERVICE_ID[128] = STREAM_SET_TOPIC;
		BY_SERVICE_ID[129] = STREAM_APPLY_DELTA;
		BY_SERVICE_ID[130] = STREAM_ADD_TOPIC;
		BY_SERVICE_ID[131] = STREAM_ADD_AND_SET_TOPIC;
		BY_SERVICE_ID[132] = FETCH_LOG_ENTRIES;
		BY_SERVICE_ID[135] = PUT_SESSION_METRIC_COLLECTOR;
		BY_SERVICE_ID[136] = REMOVE_SESSION_METRIC_COLLECTOR;
		BY_SERVICE_ID[137] = LIST_SESSION_METRIC_COLLECTORS;
		BY_SERVICE_ID[138] = CREATE_TOPIC_VIEW;
		BY_SERVICE_ID[139] = REMOVE_TOPIC_VIEW;
		BY_SERVICE_ID[141] = LIST_TOPIC_VIEWS;
		BY_SERVICE_ID[142] = GET_SERVER_METRICS;
		BY_SERVICE_ID[143] = LIST_GLOBAL_PERMISSIONS;
		BY_SERVICE_ID[144] = LIST_PATH_PERMISSIONS;
		BY_SERVICE_ID[145] = GET_MEASURED_ENTITY_CLASS_METRICS;
		BY_SERVICE_ID[146] = PUT_TOPIC_METRIC_COLLECTOR;
		BY_SERVICE_ID[147] = REMOVE_TOPIC_METRIC_COLLECTOR;
		BY_SERVICE_ID[148] = LIST_TOPIC_METRIC_COLLECTORS;
		BY_SERVICE_ID[149] = FETCH_JMX_VALUES;
		BY_SERVICE_ID[151] = APPLY_JSON_PATCH;
		BY_SERVICE_ID[157] = CREATE_REMOTE_SERVER;
		BY_SERVICE_ID[158] = REMOVE_REMOTE_SERVER;
		BY_SERVICE_ID[159] = REPLACE_LICENCE;
		BY_SERVICE_ID[162] = CLOSE_CLIENT_FILTER;
		BY_SERVICE_ID[163] = SET_CLIENT_CONFLATION_FILTER;
		BY_SERVICE_ID[164] = LIST_REMOTE_SERVERS;
		BY_SERVICE_ID[165] = CHECK_REMOTE_SERVER;
		BY_SERVICE_ID[166] = TIME_SERIES_TIMESTAMP_APPEND;
		BY_SERVICE_ID[168] = SESSION_FETCH;
		BY_SERVICE_ID[170] = GATEWAY_CLIENT_REQUEST;
		BY_SERVICE_ID[171] = GATEWAY_REQUEST;
		BY_SERVICE_ID[173] = REGISTER_GATEWAY_CLIENT;
		BY_SERVICE_ID[174] = REMOVE_GATEWAY_CLIENT;
		BY_SERVICE_ID[175] = GET_GATEWAY_CLIENTS;
		BY_SERVICE_ID[176] = PUT_BRANCH_MAPPING_TABLE;
		BY_SERVICE_ID[177] = GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS;
		BY_SERVICE_ID[178] = GET_BRANCH_MAPPING_TABLE;
		BY_SERVICE_ID[179] = MISSING_TOPIC_PROPAGATOR;
		BY_SERVICE_ID[180] = GATEWAY_REGISTRATION;
		BY_SERVICE_ID[181] = GATEWAY_SAVE_CONFIGURATION;
		BY_SERVICE_ID[182] = GET_TOPIC_VIEW;
		BY_SERVICE_ID[183] = GATEWAY_VALIDATION;
		BY_SERVICE_ID[184] = SECONDARY_ACCEPTOR_REGISTRATION;
		BY_SERVICE_ID[185] = GET_GATEWAY_CLIENT_DETAIL_LIST;
		BY_SERVICE_ID[186] = GET_METRICS;
		BY_SERVICE_ID[187] = SET_METRIC_ALERT;
		BY_SERVICE_ID[188] = LIST_METRIC_ALERTS;
		BY_SERVICE_ID[189] = SESSION_EVENT_REGISTRATION;
		BY_SERVICE_ID[190] = SESSION_EVENT_DEREGISTRATION;
		BY_SERVICE_ID[191] = REMOVE_METRIC_ALERT;
		BY_SERVICE_ID[195] = USAGE_SNAPSHOT;
		// The one-way definitions share this table with the two-way ones, so their ids must not
		// collide with a slot set above. Slots 42, 70, 82, 87, 92, 93 and 103 are unused by the
		// assignments before this line, so none of them overwrites another entry.
		BY_SERVICE_ID[42] = NOTIFY_UNSUBSCRIPTION;
		BY_SERVICE_ID[70] = SESSION_PROPERTIES_EVENT;
		BY_SERVICE_ID[82] = SESSION_PROPERTIES_EVENT_2;
		BY_SERVICE_ID[87] = NOTIFY_SUBSCRIPTION;
		BY_SERVICE_ID[92] = TOPIC_NOTIFICATION_EVENTS;
		BY_SERVICE_ID[93] = TOPIC_DESCENDANT_EVENTS;
		BY_SERVICE_ID[103] = FILTER_RESPONSE;
	}

	/**
	 * Subscribes the calling session to a topic selector given as a String, with an empty reply.
	 * PYTHON is admitted only from protocol 19, while every other client type is admitted from
	 * protocol 4.
	 */
	private static final class ServiceDefinition3 extends ServiceDefinitionImpl<String, Void> {

		ServiceDefinition3() {
			// Passes the id 3, which is also this instance's slot in BY_SERVICE_ID, and the same
			// name as the public constant. The last two values, null and "true" here, vary between
			// definitions ("6.2", "6.3", "false" or null elsewhere) and are handed to
			// ServiceDefinitionImpl unchanged.
			super(3, "SUBSCRIBE", null, "true");
		}

		@Override
		public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			// The protocol-19 tier admits every client type, PYTHON included, and the second tier
			// excludes only PYTHON. For example, PYTHON at 18 fails both tests and gets null, JAVA
			// at 4 passes the second test, and PYTHON at 19 passes the first; both get the
			// StringSerialiser.
			if (protocol >= 19) {
				return serialisers.getInstance(StringSerialiser.class);
			}
			else if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(StringSerialiser.class);
			}
			else {
				// Reached for any protocol below 4, and for PYTHON below 19. Null means this
				// definition offers no serialiser for that client type and protocol.
				return null;
			}
		}

		@Override
		public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			// Mirrors the request tiers so that any session able to send a subscription can also
			// decode its empty reply, which NullSerialiser handles.
			if (protocol >= 19) {
				return serialisers.getInstance(NullSerialiser.class);
			}
			else if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(NullSerialiser.class);
			}
			else {
				return null;
			}
		}

	}

	/**
	 * Unsubscribe counterpart of ServiceDefinition3, with the same two tiers: PYTHON from 19, the
	 * other types from 4. It also has the same String request and Void reply.
	 */
	private static final class ServiceDefinition4 extends ServiceDefinitionImpl<String, Void> {

		ServiceDefinition4() {
			super(4, "UNSUBSCRIBE", null, "true");
		}

		@Override
		public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			// Example: PYTHON at 19 gets the StringSerialiser here, while DOTNET at 3 fails both
			// tests and gets null.
			if (protocol >= 19) {
				return serialisers.getInstance(StringSerialiser.class);
			}
			else if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(StringSerialiser.class);
			}
			else {
				return null;
			}
		}

		@Override
		public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			if (protocol >= 19) {
				return serialisers.getInstance(NullSerialiser.class);
			}
			else if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(NullSerialiser.class);
			}
			else {
				return null;
			}
		}

	}

	/**
	 * Changes the session's security principal, replying with a Boolean. There is one tier,
	 * protocol 4 upward for every type except PYTHON, so PYTHON gets null at every protocol,
	 * unlike SUBSCRIBE.
	 */
	private static final class ServiceDefinition5 extends ServiceDefinitionImpl<ChangePrincipalRequest, Boolean> {

		ServiceDefinition5() {
			super(5, "CHANGE_PRINCIPAL", null, "true");
		}

		@Override
		public Serialiser<ChangePrincipalRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			// A single test serves every protocol from 4 upward, so one request format is used for
			// all admitted sessions and no protocol-specific serialiser is chosen.
			if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(ChangePrincipalRequestSerialiser.class);
			}
			else {
				return null;
			}
		}

		@Override
		public Serialiser<Boolean> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			// The Boolean reply uses the same gate as the request, so an admitted session can
			// always decode the answer.
			if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(BooleanSerialiser.class);
			}
			else {
				return null;
			}
		}

	}

	/**
	 * Subscribes another session, described by a SubscriptionRequest, with the same gate as
	 * CHANGE_PRINCIPAL: protocol 4 and up, every type except PYTHON. The unsubscription definition
	 * below reuses the same request serialiser.
	 */
	private static final class ServiceDefinition10 extends ServiceDefinitionImpl<SubscriptionRequest, Void> {

		ServiceDefinition10() {
			super(10, "SUBSCRIBE_CONTROL", null, "true");
		}

		@Override
		public Serialiser<SubscriptionRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(SubscriptionRequestSerialiser.class);
			}
			else {
				return null;
			}
		}

		@Override
		public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(NullSerialiser.class);
			}
			else {
				return null;
			}
		}

	}

	/**
	 * Unsubscription counterpart of ServiceDefinition10, with an identical request serialiser, an
	 * empty reply and the same gate.
	 */
	private static final class ServiceDefinition11 extends ServiceDefinitionImpl<SubscriptionRequest, Void> {

		ServiceDefinition11() {
			super(11, "UNSUBSCRIBE_CONTROL", null, "true");
		}

		@Override
		public Serialiser<SubscriptionRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(SubscriptionRequestSerialiser.class);
			}
			else {
				return null;
			}
		}

		@Override
		public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(NullSerialiser.class);
			}
			else {
				return null;
			}
		}

	}

	/**
	 * Unlike the other definitions here, it overrides neither serialiser method, and it passes
	 * null for both of the last two constructor values.
	 */
	private static final class ServiceDefinition13 extends ServiceDefinitionImpl<QueueEventRequest, Void> {

		ServiceDefinition13() {
			super(13, "QUEUE_EVENT_HANDLER", null, null);
		}

	}

    /**
     * Deprecated message receiver registration, gated like CHANGE_PRINCIPAL: protocol 4 and up,
     * every type except PYTHON. Its third constructor value, "6.2", is shared only with
     * ServiceDefinition64.
     */
    private static final class ServiceDefinition63 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {
        ServiceDefinition63() {
            super(
                    63,
                    "MESSAGE_RECEIVER_CONTROL_REGISTRATION",
                    "6.2",
                    null);
        }

        @Override
        public Serialiser<MessageReceiverControlRegistrationRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            // Example: JAVA at 4 and IOS at 30 both get the registration request serialiser;
            // PYTHON gets null at any protocol.
            if (protocol >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            else {
                return null;
            }
        }
    }
    
    /**
     * Deregistration partner of ServiceDefinition63. It takes only the registration parameters and
     * has the same gate and the same "6.2" value.
     */
    private static final class ServiceDefinition64 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {
        ServiceDefinition64() {
            super(
                    64,
                    "MESSAGE_RECEIVER_CONTROL_DEREGISTRATION",
                    "6.2",
                    null);
        }

        @Override
        public Serialiser<MessageReceiverControlRegistrationParameters> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Subscribes every session that matches a filter to a topic selection, replying with a
     * CountOrParserErrors. It is gated at protocol 4 for every type except PYTHON.
     */
    private static final class ServiceDefinition65 extends ServiceDefinitionImpl<SessionFilterAndTopicSelector, CountOrParserErrors> {
        ServiceDefinition65() {
            super(
                    65,
                    "FILTER_SUBSCRIBE",
                    null,
                    "true");
        }

        @Override
        public Serialiser<SessionFilterAndTopicSelector> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SessionFilterAndTopicSelectorSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4 && clientType != ClientType.PYTHON) {
                // Uses CountOrParserErrorsSerialiser2, not the CountOrParserErrorsSerialiser of
                // SET_SESSION_PROPERTIES_FILTER, CLOSE_CLIENT_FILTER and
                // CHANGE_AUTHORISATION_ROLES_FILTER. The same Java reply type therefore reaches
                // the wire through two different serialisers depending on the service.
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Unsubscription counterpart of ServiceDefinition65, with identical request and reply
     * serialisers and the same gate.
     */
    private static final class ServiceDefinition66 extends ServiceDefinitionImpl<SessionFilterAndTopicSelector, CountOrParserErrors> {
        ServiceDefinition66() {
            super(
                    66,
                    "FILTER_UNSUBSCRIBE",
                    null,
                    "true");
        }

        @Override
        public Serialiser<SessionFilterAndTopicSelector> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SessionFilterAndTopicSelectorSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Reads the properties of sessions. From protocol 18 every type except PYTHON is admitted.
     * From 4 to 17 only the five types in the switch are admitted, so IOS is served from 18
     * onward. PYTHON fails the first test and hits the switch default, so it gets null at every
     * protocol.
     */
    private static final class ServiceDefinition67 extends ServiceDefinitionImpl<GetSessionPropertiesRequest, GetSessionPropertiesResult> {
        ServiceDefinition67() {
            super(
                    67,
                    "GET_SESSION_PROPERTIES",
                    null,
                    null);
        }

        @Override
        public Serialiser<GetSessionPropertiesRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            // Example: IOS at 18 passes this test. IOS at 17 falls into the switch, reaches
            // default and gets null. JAVA at 4 is served by the switch.
            if (protocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(GetSessionPropertiesRequestSerialiser.class);
            }
            else if ((protocol >= 4)) {
                // The switch lists the client types served before protocol 18; any other type,
                // PYTHON included, goes to default. A null client type throws NullPointerException
                // in this switch, whereas the != PYTHON test above accepts it.
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case C:
                case ANDROID:
                    return serialisers.getInstance(GetSessionPropertiesRequestSerialiser.class);
                default:
                    return null;
                }
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<GetSessionPropertiesResult> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            // The reply tiers repeat the request tiers exactly, so every session that can send the
            // request has a serialiser for its result.
            if (protocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(GetSessionPropertiesResultSerialiser.class);
            }
            else if ((protocol >= 4)) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case C:
                case ANDROID:
                    return serialisers.getInstance(GetSessionPropertiesResultSerialiser.class);
                default:
                    return null;
                }
            }
            else {
                return null;
            }
        }
    }

    /**
     * Sets the topic details level for DOTNET, JAVA, C and ANDROID from protocol 4.
     * JAVASCRIPT_BROWSER, IOS and PYTHON get null at every protocol, because no later tier widens
     * the list.
     */
    private static final class ServiceDefinition68 extends ServiceDefinitionImpl<SetTopicDetailsLevelRequest, Void> {
        ServiceDefinition68() {
            super(
                    68,
                    "SET_TOPIC_DETAILS_LEVEL",
                    null,
                    null);
        }

        @Override
        public Serialiser<SetTopicDetailsLevelRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4) {
                // With only one tier, the switch alone decides; every type it does not name
                // reaches default and null.
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case C:
                case ANDROID:
                    return serialisers.getInstance(SetTopicDetailsLevelRequestSerialiser.class);
                default:
                    return null;
                }
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case C:
                case ANDROID:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                    return null;
                }
            }
            else {
                return null;
            }
        }
    }

    /**
     * Deprecated properties listener registration, with the value "6.3", which is shared only with
     * SESSION_PROPERTIES_EVENT. A single tier from protocol 4 serves DOTNET, JAVA,
     * JAVASCRIPT_BROWSER, C and ANDROID. Unlike its replacement, ServiceDefinition81, it never
     * admits IOS.
     */
    private static final class ServiceDefinition69 extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {
        ServiceDefinition69() {
            super(
                    69,
                    "SESSION_PROPERTIES_REGISTRATION",
                    "6.3",
                    null);
        }

        @Override
        public Serialiser<SessionPropertiesListenerRegistrationRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case C:
                case ANDROID:
                    return serialisers.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class);
                default:
                    return null;
                }
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case C:
                case ANDROID:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                    return null;
                }
            }
            else {
                return null;
            }
        }
    }

    /**
     * Replacement properties listener registration. It adds a protocol-18 tier open to every type
     * except PYTHON, so IOS is served from 18, while below 18 the same five types as
     * ServiceDefinition69 are served from protocol 4.
     */
    private static final class ServiceDefinition81 extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {
        ServiceDefinition81() {
            super(
                    81,
                    "SESSION_PROPERTIES_REGISTRATION_2",
                    null,
                    "true");
        }

        @Override
        public Serialiser<SessionPropertiesListenerRegistrationRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            // Example: IOS at 18 is served here, and JAVASCRIPT_BROWSER at 10 is served by the
            // switch below. PYTHON at 25 fails this test, lands in the switch default and gets
            // null.
            if (protocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class);
            }
            else if ((protocol >= 4)) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case C:
                case ANDROID:
                    return serialisers.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class);
                default:
                    return null;
                }
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            // The reply carries nothing, and its tiers match the request's, so PYTHON is again
            // never served.
            if (protocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            else if ((protocol >= 4)) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case C:
                case ANDROID:
                    return serialisers.getInstance(NullSerialiser.class);
                default:
                    return null;
                }
            }
            else {
                return null;
            }
        }
    }

    /**
     * Removes topics and replies with an Integer. The request serialiser is the same at every
     * admitted protocol, but the reply serialiser changes around protocols 20 and 21 and, at
     * exactly 20, depends on the client type.
     */
    private static final class ServiceDefinition83 extends ServiceDefinitionImpl<RemoveTopicsRequest, Integer> {
        ServiceDefinition83() {
            super(
                    83,
                    "TOPIC_REMOVAL",
                    null,
                    "true");
        }

        @Override
        public Serialiser<RemoveTopicsRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            // From protocol 20 PYTHON is admitted; from 4 to 19 every type except PYTHON is.
            if (protocol >= 20) {
                return serialisers.getInstance(RemoveTopicsRequestSerialiser.class);
            }
            else if (protocol >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(RemoveTopicsRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<Integer> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            // From 21 every client type decodes the reply with IntegerSerialiser.
            if (protocol >= 21) {
                return serialisers.getInstance(IntegerSerialiser.class);
            }
            else if (protocol >= 20) {
                // At exactly protocol 20 the reply serialiser depends on the type. IOS, C, DOTNET
                // and JAVASCRIPT_BROWSER keep NullIntegerSerialiser, while JAVA, ANDROID and
                // PYTHON move to IntegerSerialiser. For example, DOTNET at 20 gets
                // NullIntegerSerialiser but at 21 gets IntegerSerialiser. A type named in neither
                // group gets null at 20.
                switch (clientType) {
                case IOS:
                case C:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(NullIntegerSerialiser.class);
                case JAVA:
                case ANDROID:
                case PYTHON:
                    return serialisers.getInstance(IntegerSerialiser.class);
                default:
                    return null;
                }
            }
            else if (protocol >= 4 && clientType != ClientType.PYTHON) {
                // From 4 to 19, sessions other than PYTHON get NullIntegerSerialiser, which
                // matches the older request tier. PYTHON below 20 has no request serialiser
                // either.
                return serialisers.getInstance(NullIntegerSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Time-series range query. It serves every type from protocol 24 and every type except PYTHON
     * from 12; neither the request nor the reply serialiser changes between the tiers.
     */
    private static final class ServiceDefinition84 extends ServiceDefinitionImpl<RangeQueryRequest, RangeQueryResult> {
        ServiceDefinition84() {
            super(
                    84,
                    "RANGE_QUERY",
                    null,
                    null);
        }

        @Override
        public Serialiser<RangeQueryRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            // Example: PYTHON at 23 fails both tests and gets null, and is served from 24. IOS is
            // served from 12.
            if (protocol >= 24) {
                return serialisers.getInstance(RangeQueryRequestSerialiser.class);
            }
            else if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(RangeQueryRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<RangeQueryResult> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 24) {
                return serialisers.getInstance(RangeQueryResultSerialiser.class);
            }
            else if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(RangeQueryResultSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Sends application messages. It serves every type from 19 and every type except PYTHON from
     * 12, with one request and one reply format throughout.
     */
    private static final class ServiceDefinition85 extends ServiceDefinitionImpl<MessagingSendRequest, MessagingResponse> {
        ServiceDefinition85() {
            super(
                    85,
                    "MESSAGING_SEND",
                    null,
                    null);
        }

        @Override
        public Serialiser<MessagingSendRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 19) {
                return serialisers.getInstance(MessagingSendRequestSerialiser.class);
            }
            else if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingSendRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<MessagingResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            // The MessagingResponseSerialiser reply is shared with the two message receiver
            // services that follow, so it changes for all three together.
            if (protocol >= 19) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            else if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Delivers messages to a handler at the server, with the same tiers as MESSAGING_SEND and the
     * same reply serialiser.
     */
    private static final class ServiceDefinition86 extends ServiceDefinitionImpl<MessagingClientSendRequest, MessagingResponse> {
        ServiceDefinition86() {
            super(
                    86,
                    "MESSAGING_RECEIVER_SERVER",
                    null,
                    null);
        }

        @Override
        public Serialiser<MessagingClientSendRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 19) {
                return serialisers.getInstance(MessagingClientSendRequestSerialiser.class);
            }
            else if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingClientSendRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<MessagingResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 19) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            else if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Forwards messages to a receiving client, again with the MESSAGING_SEND tiers and reply
     * serialiser.
     */
    private static final class ServiceDefinition88 extends ServiceDefinitionImpl<MessagingClientForwardSendRequest, MessagingResponse> {
        ServiceDefinition88() {
            super(
                    88,
                    "MESSAGING_RECEIVER_CLIENT",
                    null,
                    null);
        }

        @Override
        public Serialiser<MessagingClientForwardSendRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 19) {
                return serialisers.getInstance(MessagingClientForwardSendRequestSerialiser.class);
            }
            else if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingClientForwardSendRequestSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<MessagingResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 19) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            else if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessagingResponseSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Cancels a topic notification registration identified by a ConversationId, from protocol 12
     * for every type except PYTHON.
     */
    private static final class ServiceDefinition91 extends ServiceDefinitionImpl<ConversationId, Void> {
        ServiceDefinition91() {
            super(
                    91,
                    "TOPIC_NOTIFICATION_DEREGISTRATION",
                    null,
                    "true");
        }

        @Override
        public Serialiser<ConversationId> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            // The same ConversationIdSerialiser serves SESSION_EVENT_DEREGISTRATION, whose gate is
            // protocol 28.
            if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(ConversationIdSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Selects topics for notifications, from 12 for every type except PYTHON. The request
     * serialiser is shared with the deselection service below.
     */
    private static final class ServiceDefinition94 extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {
        ServiceDefinition94() {
            super(
                    94,
                    "TOPIC_NOTIFICATION_SELECTION",
                    null,
                    null);
        }

        @Override
        public Serialiser<TopicNotificationSelection> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TopicNotificationSelectionSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Deselection counterpart of ServiceDefinition94, with the same request serialiser and gate.
     */
    private static final class ServiceDefinition95 extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {
        ServiceDefinition95() {
            super(
                    95,
                    "TOPIC_NOTIFICATION_DESELECTION",
                    null,
                    null);
        }

        @Override
        public Serialiser<TopicNotificationSelection> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(TopicNotificationSelectionSerialiser.class);
            }
            else {
                return null;
            }
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 12 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Later message receiver registration, with four tiers that widen the admitted types as the
     * protocol rises. Protocol 12 admits JAVA, ANDROID, JAVASCRIPT_BROWSER and IOS; 13 adds
     * DOTNET; 15 admits every type except PYTHON; 19 admits every type.
     */
    private static final class ServiceDefinition97 extends ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {
        ServiceDefinition97() {
            super(
                    97,
                    "MESSAGING_RECEIVER_CONTROL_REGISTRATION",
                    null,
                    null);
        }

        @Override
        public Serialiser<MessageReceiverControlRegistrationRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 19) {
                return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
            }
            else if (protocol >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
            }
            else if (protocol >= 13) {
                // In the protocol 13 to 14 tier, a type outside the list returns null at once from
                // default instead of dropping to the protocol-12 tier. The protocol-12 list is a
                // subset, so the result is the same. Example: C at 14 gets null, and C at 15 is
                // served.
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case ANDROID:
                case IOS:
                    return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
                default:
                    return null;
                }
            }
            else if (protocol >= 12) {
                switch (clientType) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                case IOS:
                    return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
                default:
                    return null;
                }
            }
            else {
                return null;
            }
        }


    @Override
    public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // Reaches the same results as requestSerialiserFor by a different shape: its switches fall
        // through on default to the next tier instead of returning, and the final return catches
        // every unmatched case. Example: DOTNET at 12 skips the protocol-13 tier, is absent from
        // the protocol-12 list, and gets null.
        if (syncClientVersion >= 19) {
            return serialisers.getInstance(NullSerialiser.class);
        } else if (syncClientVersion >= 15 && type != ClientType.PYTHON) {
            return serialisers.getInstance(NullSerialiser.class);
        }
        // Not chained with else; reached only when neither test above returned.
        if (syncClientVersion >= 13) {
            switch (type) {
            case DOTNET:
            case IOS:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(NullSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 12) {
            switch (type) {
            case IOS:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(NullSerialiser.class);
            default:
            }
        }
        return null;
    }
}

/**
 * Deregistration partner of ServiceDefinition97. Its top tier differs: from protocol 14 every type
 * except PYTHON is served, and no tier ever admits PYTHON. Below 14 its lists match
 * ServiceDefinition97's protocol-13 and protocol-12 tiers.
 */
private static final class ServiceDefinition98
        extends ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {
    ServiceDefinition98() {
        super(98, "MESSAGING_RECEIVER_CONTROL_DEREGISTRATION", null, null);
    }

    @Override
    public Serialiser<MessageReceiverControlRegistrationParameters> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // Example: C at 14 is served here, while ServiceDefinition97 gives C null until protocol
        // 15. PYTHON at 30 fails this test and the two switches below, and gets null.
        if (syncClientVersion >= 14 && type != ClientType.PYTHON) {
            return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);
        }
        if (syncClientVersion >= 13) {
            switch (type) {
            case DOTNET:
            case IOS:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);
            default:
            }
        }
        // DOTNET is missing from this protocol-12 list, so DOTNET at 12 falls to the final null.
        if (syncClientVersion >= 12) {
            switch (type) {
            case IOS:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class);
            default:
            }
        }
        return null;
    }

    @Override
    public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // The reply tiers repeat the request tiers, so the two methods always agree on which
        // sessions are served.
        if (syncClientVersion >= 14 && type != ClientType.PYTHON) {
            return serialisers.getInstance(NullSerialiser.class);
        }
        if (syncClientVersion >= 13) {
            switch (type) {
            case DOTNET:
            case IOS:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(NullSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 12) {
            switch (type) {
            case IOS:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(NullSerialiser.class);
            default:
            }
        }
        return null;
    }
}

/**
 * Appends a time-series event and replies with its metadata. It serves every type from protocol 24
 * and every type except PYTHON from 12.
 */
private static final class ServiceDefinition99
        extends ServiceDefinitionImpl<TimeSeriesAppendRequest, TimeSeries.EventMetadata> {
    ServiceDefinition99() {
        super(99, "TIME_SERIES_APPEND", null, "true");
    }

    @Override
    public Serialiser<TimeSeriesAppendRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        if (syncClientVersion >= 24) {
            return serialisers.getInstance(TimeSeriesAppendRequestSerialiser.class);
        } else if (syncClientVersion >= 12 && type != ClientType.PYTHON) {
            return serialisers.getInstance(TimeSeriesAppendRequestSerialiser.class);
        }
        return null;
    }

    @Override
    public Serialiser<TimeSeries.EventMetadata> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        if (syncClientVersion >= 24) {
            // The reply uses TimeSeriesUpdateResponseSerialiser, which is shared with
            // TIME_SERIES_EDIT and TIME_SERIES_TIMESTAMP_APPEND, so changing it affects all three.
            return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
        } else if (syncClientVersion >= 12 && type != ClientType.PYTHON) {
            return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
        }
        return null;
    }
}

/**
 * Edits a time-series event, with the same tiers and reply serialiser as TIME_SERIES_APPEND.
 */
private static final class ServiceDefinition100
        extends ServiceDefinitionImpl<TimeSeriesEditRequest, TimeSeries.EventMetadata> {
    ServiceDefinition100() {
        super(100, "TIME_SERIES_EDIT", null, "true");
    }

    @Override
    public Serialiser<TimeSeriesEditRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        if (syncClientVersion >= 24) {
            return serialisers.getInstance(TimeSeriesEditRequestSerialiser.class);
        } else if (syncClientVersion >= 12 && type != ClientType.PYTHON) {
            return serialisers.getInstance(TimeSeriesEditRequestSerialiser.class);
        }
        return null;
    }

    @Override
    public Serialiser<TimeSeries.EventMetadata> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        if (syncClientVersion >= 24) {
            return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
        } else if (syncClientVersion >= 12 && type != ClientType.PYTHON) {
            return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
        }
        return null;
    }
}

/**
 * Sends a message to the sessions matching a filter and replies with a count or parser errors. The
 * tiers are: 12 for JAVA, ANDROID and JAVASCRIPT_BROWSER; 13 adds DOTNET and IOS; 15 admits every
 * type except PYTHON; 19 admits every type.
 */
private static final class ServiceDefinition102
        extends ServiceDefinitionImpl<MessagingClientFilterSendRequest, CountOrParserErrors> {
    ServiceDefinition102() {
        super(102, "MESSAGING_FILTER_SENDER", null, null);
    }

    @Override
    public Serialiser<MessagingClientFilterSendRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        if (syncClientVersion >= 19) {
            return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);
        } else if (syncClientVersion >= 15 && type != ClientType.PYTHON) {
            return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);
        }
        // Example: IOS at 12 passes no test and gets null, while IOS at 13 is served by this
        // switch.
        if (syncClientVersion >= 13) {
            switch (type) {
            case DOTNET:
            case IOS:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 12) {
            switch (type) {
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class);
            default:
            }
        }
        return null;
    }

    @Override
    public Serialiser<CountOrParserErrors> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // The reply tiers match the request tiers, and the reply is written with
        // CountOrParserErrorsSerialiser2, as for FILTER_SUBSCRIBE.
        if (syncClientVersion >= 19) {
            return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
        } else if (syncClientVersion >= 15 && type != ClientType.PYTHON) {
            return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
        }
        if (syncClientVersion >= 13) {
            switch (type) {
            case DOTNET:
            case IOS:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            default:
            }
        }
        if (syncClientVersion >= 12) {
            switch (type) {
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            default:
            }
        }
        return null;
    }
}

/**
 * Sets the properties of one session. There are four tiers: 12 for JAVA and ANDROID, 13 adds
 * DOTNET and JAVASCRIPT_BROWSER, 16 adds C, and 18 admits every type except PYTHON. IOS first
 * appears at 18, and PYTHON is never admitted.
 */
private static final class ServiceDefinition105
        extends ServiceDefinitionImpl<SetSessionPropertiesRequest, SetSessionPropertiesResult> {
    ServiceDefinition105() {
        super(105, "SET_SESSION_PROPERTIES", null, "true");
    }

    @Override
    public Serialiser<SetSessionPropertiesRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        if (syncClientVersion >= 18 && type != ClientType.PYTHON) {
            return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);
        }
        // Example: C at 15 misses this tier and the two below, which do not list C, so it gets
        // null; C at 16 matches here. JAVASCRIPT_BROWSER at 12 gets null and is served from 13.
        if (syncClientVersion >= 16) {
            switch (type) {
            case DOTNET:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
            case C:
                return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 13) {
            switch (type) {
            case DOTNET:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 12) {
            switch (type) {
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class);
            default:
            }
        }
        return null;
    }

    @Override
    public Serialiser<SetSessionPropertiesResult> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // The reply tiers repeat the request tiers, with a single result serialiser.
        if (syncClientVersion >= 18 && type != ClientType.PYTHON) {
            return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);
        }
        if (syncClientVersion >= 16) {
            switch (type) {
            case DOTNET:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
            case C:
                return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 13) {
            switch (type) {
            case DOTNET:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 12) {
            switch (type) {
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(SetSessionPropertiesResultSerialiser.class);
            default:
            }
        }
        return null;
    }
}

/**
 * Sets the properties of every session matching a filter. From protocol 18 every type except
 * PYTHON is served, from 13 to 17 DOTNET, JAVA, ANDROID and JAVASCRIPT_BROWSER, and at 12 JAVA and
 * ANDROID. Unlike SET_SESSION_PROPERTIES there is no protocol-16 tier for C, so C is served only
 * from 18.
 */
private static final class ServiceDefinition106
        extends ServiceDefinitionImpl<SetSessionPropertiesFilterRequest, CountOrParserErrors> {
    ServiceDefinition106() {
        super(106, "SET_SESSION_PROPERTIES_FILTER", null, "true");
    }

    @Override
    public Serialiser<SetSessionPropertiesFilterRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        if (syncClientVersion >= 18 && type != ClientType.PYTHON) {
            return serialisers.getInstance(SetSessionPropertiesFilterRequestSerialiser.class);
        }
        if (syncClientVersion >= 13) {
            switch (type) {
            case DOTNET:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(SetSessionPropertiesFilterRequestSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 12) {
            switch (type) {
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(SetSessionPropertiesFilterRequestSerialiser.class);
            default:
            }
        }
        return null;
    }

    @Override
    public Serialiser<CountOrParserErrors> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // The reply serialiser changes at protocol 18, while the request serialiser stays the same
        // throughout. For example, JAVA at 17 reads the reply with NullCountOrParserSerialiser and
        // at 18 with CountOrParserErrorsSerialiser.
        if (syncClientVersion >= 18 && type != ClientType.PYTHON) {
            return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
        }
        if (syncClientVersion >= 13) {
            switch (type) {
            case DOTNET:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(NullCountOrParserSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 12) {
            switch (type) {
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(NullCountOrParserSerialiser.class);
            default:
            }
        }
        return null;
    }
}

/**
 * Adds a topic. Two request formats coexist: Protocol14TopicAddRequestSerialiser for newer
 * sessions, and Protocol12TopicAddRequestSerialiser for older ones and, at protocols 14 and 15,
 * for JAVASCRIPT_BROWSER.
 */
private static final class ServiceDefinition112
        extends ServiceDefinitionImpl<TopicAddRequest, TopicControl.AddTopicResult> {
    ServiceDefinition112() {
        super(112, "TOPIC_ADD", null, "true");
    }

    @Override
    public Serialiser<TopicAddRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // From protocol 20 every type, PYTHON included, uses the newer format; from 16 to 19 every
        // type except PYTHON does.
        if (syncClientVersion >= 20) {
            return serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class);
        } else if (syncClientVersion >= 16 && type != ClientType.PYTHON) {
            return serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class);
        }
        // At 14 and 15 the type decides the format, and a type in neither case list goes on to the
        // protocol-13 test. Example: JAVASCRIPT_BROWSER at 15 gets the Protocol12 serialiser and
        // at 16 the Protocol14 one; IOS at 13 gets Protocol12 and at 14 Protocol14.
        if (syncClientVersion >= 14) {
            switch (type) {
            case DOTNET:
            case IOS:
            case JAVA:
            case ANDROID:
            case C:
                return serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class);
            case JAVASCRIPT_BROWSER:
                return serialisers.getInstance(Protocol12TopicAddRequestSerialiser.class);
            default:
            }
        }
        // Every type other than PYTHON that is still unmatched at protocol 13 or above gets the
        // older format. PYTHON below 20 reaches the final null.
        if (syncClientVersion >= 13 && type != ClientType.PYTHON) {
            return serialisers.getInstance(Protocol12TopicAddRequestSerialiser.class);
        }
        return null;
    }

    @Override
    public Serialiser<TopicControl.AddTopicResult> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // The reply format does not follow the request format: AddTopicResultSerialiser serves
        // every type from 20 and every type except PYTHON from 13.
        if (syncClientVersion >= 20) {
            return serialisers.getInstance(AddTopicResultSerialiser.class);
        } else if (syncClientVersion >= 13 && type != ClientType.PYTHON) {
            return serialisers.getInstance(AddTopicResultSerialiser.class);
        }
        return null;
    }
}

/**
 * Acquires a session lock. The tiers are: 14 for JAVA and ANDROID; 15 adds DOTNET,
 * JAVASCRIPT_BROWSER and C; 16 admits every type except PYTHON; 25 admits every type. IOS is
 * therefore served from 16 and PYTHON from 25.
 */
private static final class ServiceDefinition114 extends ServiceDefinitionImpl<SessionLockRequest, SessionLockAcquisition> {
    ServiceDefinition114() {
        super(114, "ACQUIRE_SESSION_LOCK", null, "true");
    }

    @Override
    public Serialiser<SessionLockRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        if (syncClientVersion >= 25) {
            return serialisers.getInstance(SessionLockRequestSerialiser.class);
        } else if (syncClientVersion >= 16 && type != ClientType.PYTHON) {
            return serialisers.getInstance(SessionLockRequestSerialiser.class);
        }
        // Example: IOS at 15 is in neither this list nor the next, so it gets null. C at 15 is
        // served here.
        if (syncClientVersion >= 15) {
            switch (type) {
            case DOTNET:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
            case C:
                return serialisers.getInstance(SessionLockRequestSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 14) {
            switch (type) {
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(SessionLockRequestSerialiser.class);
            default:
            }
        }
        return null;
    }

    @Override
    public Serialiser<SessionLockAcquisition> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // The reply type, SessionLockAcquisition, and its serialiser also serve as the request of
        // RELEASE_SESSION_LOCK, whose tiers match these.
        if (syncClientVersion >= 25) {
            return serialisers.getInstance(SessionLockAcquisitionSerialiser.class);
        } else if (syncClientVersion >= 16 && type != ClientType.PYTHON) {
            return serialisers.getInstance(SessionLockAcquisitionSerialiser.class);
        }
        if (syncClientVersion >= 15) {
            switch (type) {
            case DOTNET:
            case JAVA:
            case ANDROID:
            case JAVASCRIPT_BROWSER:
            case C:
                return serialisers.getInstance(SessionLockAcquisitionSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 14) {
            switch (type) {
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(SessionLockAcquisitionSerialiser.class);
            default:
            }
        }
        return null;
    }
}

/**
 * Cancels a pending lock request. Unlike ACQUIRE_SESSION_LOCK, every tier is an explicit list: 14
 * for JAVA and ANDROID, 15 adds DOTNET, 16 adds IOS, and 25 adds PYTHON. JAVASCRIPT_BROWSER and C
 * appear in no list, so both get null at every protocol.
 */
private static final class ServiceDefinition115 extends ServiceDefinitionImpl<SessionLockRequestCancellation, Void> {
    ServiceDefinition115() {
        super(115, "CANCEL_ACQUIRE_SESSION_LOCK", null, "true");
    }

    @Override
    public Serialiser<SessionLockRequestCancellation> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // Each switch falls through on default to the next lower tier, so a type is served by the
        // first tier that lists it. For example, IOS at 25 matches here, while IOS at 15 reaches
        // the protocol-14 tier and gets null.
        if (syncClientVersion >= 25) {
            switch (type) {
            case DOTNET:
            case IOS:
            case JAVA:
            case ANDROID:
            case PYTHON:
                return serialisers.getInstance(SessionLockRequestCancellationSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 16) {
            switch (type) {
            case DOTNET:
            case IOS:
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(SessionLockRequestCancellationSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 15) {
            switch (type) {
            case DOTNET:
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(SessionLockRequestCancellationSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 14) {
            switch (type) {
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(SessionLockRequestCancellationSerialiser.class);
            default:
            }
        }
        return null;
    }

    @Override
    public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // The empty reply uses the same four lists as the request.
        if (syncClientVersion >= 25) {
            switch (type) {
            case DOTNET:
            case IOS:
            case JAVA:
            case ANDROID:
            case PYTHON:
                return serialisers.getInstance(NullSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 16) {
            switch (type) {
            case DOTNET:
            case IOS:
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(NullSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 15) {
            switch (type) {
            case DOTNET:
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(NullSerialiser.class);
            default:
            }
        }
        if (syncClientVersion >= 14) {
            switch (type) {
            case JAVA:
            case ANDROID:
                return serialisers.getInstance(NullSerialiser.class);
            default:
            }
        }
        return null;
    }
}

/**
 * Releases a lock, taking the SessionLockAcquisition returned by ACQUIRE_SESSION_LOCK and replying
 * with a Boolean. Its tiers repeat those of ServiceDefinition114, written as an else-if chain. Its
 * fourth constructor value is "false", where the acquire and cancel definitions pass "true".
 */
private static final class ServiceDefinition116 extends ServiceDefinitionImpl<SessionLockAcquisition, Boolean> {
    ServiceDefinition116() {
        super(116, "RELEASE_SESSION_LOCK", null, "false");
    }

    /*
     * Session lock acquisition.
     */

        @Override
        public Serialiser<SessionLockAcquisition> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // Example: C at 15 satisfies the third test, C at 14 is not in the last list and gets
            // null, and PYTHON is served only from 25.
            if (version >= 25) {
                return serialisers.getInstance(SessionLockAcquisitionSerialiser.class);
            } else if (version >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(SessionLockAcquisitionSerialiser.class);
            } else if (version >= 15 && (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C)) {
                return serialisers.getInstance(SessionLockAcquisitionSerialiser.class);
            } else if (version >= 14 && (client == ClientType.JAVA || client == ClientType.ANDROID)) {
                return serialisers.getInstance(SessionLockAcquisitionSerialiser.class);
            } else {
                return null;
            }
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // The Boolean reply tiers repeat the request chain test for test.
            if (version >= 25) {
                return serialisers.getInstance(BooleanSerialiser.class);
            } else if (version >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(BooleanSerialiser.class);
            } else if (version >= 15 && (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C)) {
                return serialisers.getInstance(BooleanSerialiser.class);
            } else if (version >= 14 && (client == ClientType.JAVA || client == ClientType.ANDROID)) {
                return serialisers.getInstance(BooleanSerialiser.class);
            } else {
                return null;
            }
        }
    }

    /**
     * Fetch query.
     */
    private static final class ServiceDefinition117 extends ServiceDefinitionImpl<
            FetchQuery,
            FetchQueryResult> {

        ServiceDefinition117() {
            super(117, "FETCH_QUERY", null, null);
        }

        @Override
        public Serialiser<FetchQuery> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // From protocol 28 the format splits by type. DOTNET, JAVA, ANDROID and
            // JAVASCRIPT_BROWSER use the Protocol28 format, while IOS, C and PYTHON stay on the
            // Protocol18 format. A type in neither list skips the else branch and drops to the
            // protocol-16 and protocol-15 tests below.
            if (version >= 28) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER) {
                    return serialisers.getInstance(Protocol28FetchQuerySerialiser.class);
                } else if (client == ClientType.IOS || client == ClientType.C || client == ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol18FetchQuerySerialiser.class);
                }
            } else {
                // Below 28, every type uses the Protocol18 format from 18, and every type except
                // PYTHON uses the Protocol17 format at 17. Anything unmatched here, such as IOS at
                // 16 or PYTHON at 17, continues to the tests below.
                if (version >= 18) {
                    return serialisers.getInstance(Protocol18FetchQuerySerialiser.class);
                } else if (version >= 17 && client != ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol17FetchQuerySerialiser.class);
                }
            }
            // At 16, DOTNET, JAVA, ANDROID, JAVASCRIPT_BROWSER and C use the Protocol16 format
            // while IOS keeps Protocol15. For example, IOS at 16 gets
            // Protocol15FetchQuerySerialiser and JAVA at 16 gets Protocol16FetchQuerySerialiser.
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(Protocol16FetchQuerySerialiser.class);
                } else if (client == ClientType.IOS) {
                    return serialisers.getInstance(Protocol15FetchQuerySerialiser.class);
                }
            }
            // Last resort for types other than PYTHON from protocol 15. PYTHON below 18 reaches
            // here and gets null.
            if (version >= 15 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15FetchQuerySerialiser.class);
            } else {
                return null;
            }
        }

        @Override
        public Serialiser<FetchQueryResult> responseSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // The reply follows the same split at 28 but has only two formats:
            // Protocol28FetchQueryResultSerialiser for the four types listed first, and
            // FetchQueryResultSerialiser for every other type served. For example, C at 28 and
            // JAVA at 27 both get FetchQueryResultSerialiser.
            if (version >= 28) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER) {
                    return serialisers.getInstance(Protocol28FetchQueryResultSerialiser.class);
                } else if (client == ClientType.IOS || client == ClientType.C || client == ClientType.PYTHON) {
                    return serialisers.getInstance(FetchQueryResultSerialiser.class);
                }
            } else {
                // Below 28, every type from 18 and every type except PYTHON from 15 get the older
                // reply format. Other cases, including PYTHON at 17, fall to the final null.
                if (version >= 18) {
                    return serialisers.getInstance(FetchQueryResultSerialiser.class);
                } else if (version >= 15 && client != ClientType.PYTHON) {
                    return serialisers.getInstance(FetchQueryResultSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * Conditional set topic.
     */
    private static final class ServiceDefinition118 extends ServiceDefinitionImpl<
            SetTopicRequest,
            Void> {

        ServiceDefinition118() {
            super(118, "SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<SetTopicRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // The request format depends on the protocol: Protocol27 at 27 and Protocol26 at 26
            // for every type except PYTHON, then SetTopicRequestSerialiser below 26, and for
            // PYTHON from 22. Example: PYTHON at 27 fails the first two tests and gets
            // SetTopicRequestSerialiser, while JAVA at 26 gets the Protocol26 serialiser.
            if (version >= 27 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27SetTopicRequestSerialiser.class);
            } else if (version >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26SetTopicRequestSerialiser.class);
            } else if (version >= 22) {
                return serialisers.getInstance(SetTopicRequestSerialiser.class);
            } else if (version >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(SetTopicRequestSerialiser.class);
            } else if (version >= 15 && (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C)) {
                return serialisers.getInstance(SetTopicRequestSerialiser.class);
            } else {
                return null;
            }
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // The reply carries nothing at every tier. The chain mirrors the request gate, so
            // every session that can send the request, PYTHON from 22 included, has a reply
            // serialiser.
            if (version >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            } else if (version >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            } else if (version >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            } else if (version >= 15 && (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C)) {
                return serialisers.getInstance(NullSerialiser.class);
            } else {
                return null;
            }
        }
    }

    /**
     * Registration of an authenticator.
     */
    private static final class ServiceDefinition119 extends ServiceDefinitionImpl<
            AuthenticatorRegistrationRequest,
            Void> {

        ServiceDefinition119() {
            super(119, "AUTHENTICATOR_REGISTRATION", null, "true");
        }

        /**
         * Registers an authenticator. At 16, DOTNET, JAVA, ANDROID, JAVASCRIPT_BROWSER and C are
         * served; at 15 the same types except JAVASCRIPT_BROWSER. IOS and PYTHON appear in no
         * list, so they get null at every protocol.
         */
        @Override
        public Serialiser<AuthenticatorRegistrationRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // The tests are not chained with else, so a type absent at 16 is tested again at 15,
            // whose list is a subset, and gets null there too. Example: JAVASCRIPT_BROWSER at 15
            // gets null and is served from 16.
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(AuthenticatorRegistrationRequestSerialiser.class);
                }
            }
            if (version >= 15) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.C) {
                    return serialisers.getInstance(AuthenticatorRegistrationRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // The empty reply uses the same two lists.
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(NullSerialiser.class);
                }
            }
            if (version >= 15) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.C) {
                    return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * Authenticator.
     */
    private static final class ServiceDefinition120 extends ServiceDefinitionImpl<
            AuthenticatorRequest,
            AuthenticatorResponse> {

        ServiceDefinition120() {
            super(120, "AUTHENTICATOR", null, null);
        }

        /**
         * Carries an authentication request and its response with the gates of
         * AUTHENTICATOR_REGISTRATION: JAVASCRIPT_BROWSER from 16, DOTNET, JAVA, ANDROID and C from
         * 15, and never IOS or PYTHON.
         */
        @Override
        public Serialiser<AuthenticatorRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(AuthenticatorRequestSerialiser.class);
                }
            }
            if (version >= 15) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.C) {
                    return serialisers.getInstance(AuthenticatorRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<AuthenticatorResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(AuthenticatorResponseSerialiser.class);
                }
            }
            if (version >= 15) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.C) {
                    return serialisers.getInstance(AuthenticatorResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * Deregistration of an authenticator.
     */
    private static final class ServiceDefinition121 extends ServiceDefinitionImpl<
            AuthenticatorRegistrationParameters,
            Void> {

        ServiceDefinition121() {
            super(121, "AUTHENTICATOR_DEREGISTRATION", null, "true");
        }

        @Override
        public Serialiser<AuthenticatorRegistrationParameters> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // Deregisters an authenticator from its registration parameters, with the same two
            // lists as the registration.
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(AuthenticatorRegistrationParametersSerialiser.class);
                }
            }
            if (version >= 15) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.C) {
                    return serialisers.getInstance(AuthenticatorRegistrationParametersSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(NullSerialiser.class);
                }
            }
            if (version >= 15) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.C) {
                    return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * Conditional add and set topic.
     */
    private static final class ServiceDefinition122 extends ServiceDefinitionImpl<
            AddAndSetTopicRequest,
            TopicControl.AddTopicResult> {

        ServiceDefinition122() {
            super(122, "ADD_AND_SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<AddAndSetTopicRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // Add-and-set follows the SET_TOPIC shape with an earlier PYTHON threshold. Protocol27
            // and Protocol26 formats serve every type except PYTHON;
            // AddAndSetTopicRequestSerialiser serves every type from 20, every type except PYTHON
            // from 16, and the five listed types at 15. Example: PYTHON at 21 gets
            // AddAndSetTopicRequestSerialiser, and IOS at 15 gets null.
            if (version >= 27 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27AddAndSetTopicRequestSerialiser.class);
            } else if (version >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26AddAndSetTopicRequestSerialiser.class);
            } else if (version >= 20) {
                return serialisers.getInstance(AddAndSetTopicRequestSerialiser.class);
            } else if (version >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(AddAndSetTopicRequestSerialiser.class);
            } else if (version >= 15 && (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C)) {
                return serialisers.getInstance(AddAndSetTopicRequestSerialiser.class);
            } else {
                return null;
            }
        }

        @Override
        public Serialiser<TopicControl.AddTopicResult> responseSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // The reply uses AddTopicResultSerialiser at every tier, the same serialiser as
            // TOPIC_ADD, so both services share one reply format.
            if (version >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(AddTopicResultSerialiser.class);
            } else if (version >= 20) {
                return serialisers.getInstance(AddTopicResultSerialiser.class);
            } else if (version >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(AddTopicResultSerialiser.class);
            } else if (version >= 15 && (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C)) {
                return serialisers.getInstance(AddTopicResultSerialiser.class);
            } else {
                return null;
            }
        }
    }

    /**
     * Change authorisation roles.
     */
    private static final class ServiceDefinition123 extends ServiceDefinitionImpl<
            ChangeAuthorisationRolesRequest,
            Void> {

        ServiceDefinition123() {
            super(123, "CHANGE_AUTHORISATION_ROLES", null, "true");
        }

        @Override
        public Serialiser<ChangeAuthorisationRolesRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // Changes the authorisation roles of a session, with the two authenticator lists:
            // JAVASCRIPT_BROWSER from 16, DOTNET, JAVA, ANDROID and C from 15.
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(ChangeAuthorisationRolesRequestSerialiser.class);
                }
            }
            if (version >= 15) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.C) {
                    return serialisers.getInstance(ChangeAuthorisationRolesRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(NullSerialiser.class);
                }
            }
            if (version >= 15) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.C) {
                    return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * Change authorisation roles filter.
     */
    private static final class ServiceDefinition124 extends ServiceDefinitionImpl<
            ChangeAuthorisationRolesFilterRequest,
            CountOrParserErrors> {

        ServiceDefinition124() {
            super(124, "CHANGE_AUTHORISATION_ROLES_FILTER", null, "true");
        }

        @Override
        public Serialiser<ChangeAuthorisationRolesFilterRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // Filter variant of role changes, with the same two lists as ServiceDefinition123.
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(ChangeAuthorisationRolesFilterRequestSerialiser.class);
                }
            }
            if (version >= 15) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.C) {
                    return serialisers.getInstance(ChangeAuthorisationRolesFilterRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // Replies with CountOrParserErrorsSerialiser in both tiers, not the Serialiser2 used
            // by FILTER_SUBSCRIBE.
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
                }
            }
            if (version >= 15) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.C) {
                    return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
                }
            }
            return null;
        }
    }

    /**
     * Create an update stream.
     */
    private static final class ServiceDefinition125 extends ServiceDefinitionImpl<
            CreateUpdateStreamRequest,
            CreateUpdateStreamResponse> {

        ServiceDefinition125() {
            super(125, "CREATE_UPDATE_STREAM", null, "true");
        }

        @Override
        public Serialiser<CreateUpdateStreamRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // Creates an update stream. The request format is Protocol27 from 27, Protocol26 at
            // 26, the base format from 16 to 25 for every type except PYTHON, and the base format
            // at 15 for the five listed types. PYTHON meets no test and always gets null.
            if (version >= 27 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27CreateUpdateStreamRequestSerialiser.class);
            }
            if (version >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26CreateUpdateStreamRequestSerialiser.class);
            }
            if (version >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(CreateUpdateStreamRequestSerialiser.class);
            }
            if (version >= 15 && (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C)) {
                return serialisers.getInstance(CreateUpdateStreamRequestSerialiser.class);
            }
            return null;
        }


        @Override
        public Serialiser<CreateUpdateStreamResponse> responseSerialiserFor(SerialisationContext serialisers,
                ClientType type,
                int version) {
            // The reply format changes at 19, independently of the request changes at 26 and 27.
            // For example, JAVA at 26 sends with Protocol26CreateUpdateStreamRequestSerialiser and
            // reads the reply with Protocol19CreateUpdateStreamResponseSerialiser, while JAVA at
            // 17 uses the base request and the Protocol15 reply.
            if (version >= 19 && type != PYTHON) {
                return serialisers.getInstance(Protocol19CreateUpdateStreamResponseSerialiser.class);
            }
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
            }
            if (version >= 15) {
                // The switch has no default, so a type it does not list leaves the switch and
                // reaches the final return null.
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    //Serialiser factories.

    private final static class ServiceDefinition139 extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition139() {
            super(139, "REMOVE_TOPIC_VIEW", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Removes a topic view by name, from protocol 16 for every type except PYTHON. The
            // nested tests amount to one combined condition.
            if (protocol >= 16) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(StringSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            if (protocol >= 16) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    private final static class ServiceDefinition138 extends ServiceDefinitionImpl<NamedTopicViewSpecification, CreateTopicViewResult> {
        ServiceDefinition138() {
            super(138, "CREATE_TOPIC_VIEW", null, "true");
        }

        /**
         * Creates a topic view, with the same gate as REMOVE_TOPIC_VIEW: protocol 16 and up, every
         * type except PYTHON.
         */
        @Override
        public Serialiser<NamedTopicViewSpecification> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int version) {
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(NamedTopicViewSpecificationSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<CreateTopicViewResult> responseSerialiserFor(SerialisationContext serialisers,
                ClientType type, int version) {
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(CreateTopicViewResultSerialiser.class);
            }
            return null;
        }
    }

    private final static class ServiceDefinition137 extends ServiceDefinitionImpl<Void, SessionMetricCollectorList> {
        ServiceDefinition137() {
            super(137, "LIST_SESSION_METRIC_COLLECTORS", null, null);
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int version) {
            // Lists session metric collectors. The empty request serves every type from 22, and
            // from 16 to 21 only JAVA, ANDROID and JAVASCRIPT_BROWSER.
            if (version >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (version >= 16) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<SessionMetricCollectorList> responseSerialiserFor(SerialisationContext serialisers,
                ClientType type, int version) {
            // The reply format has three tiers: SessionMetricCollectorListSerialiser from 24, the
            // Protocol16 form from 22 to 23 for every type, and the Protocol16 form from 16 for
            // the three listed types. For example, C at 23 gets
            // Protocol16SessionMetricCollectorListSerialiser, and C at 21 gets null.
            if (version >= 24) {
                return serialisers.getInstance(SessionMetricCollectorListSerialiser.class);
            }
            if (version >= 22) {
                return serialisers.getInstance(Protocol16SessionMetricCollectorListSerialiser.class);
            }
            if (version >= 16) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol16SessionMetricCollectorListSerialiser.class);
                }
            }
            return null;
        }
    }

    private final static class ServiceDefinition136 extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition136() {
            super(136, "REMOVE_SESSION_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int version) {
            // Removes a session metric collector by name. Every type is served from 22, and JAVA,
            // ANDROID and JAVASCRIPT_BROWSER from 16.
            if (version >= 22) {
                return serialisers.getInstance(StringSerialiser.class);
            }
            if (version >= 16) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(StringSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int version) {
            if (version >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (version >= 16) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    private final static class ServiceDefinition135
            extends ServiceDefinitionImpl<Metrics.SessionMetricCollector, ErrorReportList> {
        ServiceDefinition135() {
            super(135, "PUT_SESSION_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<Metrics.SessionMetricCollector> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int version) {
            // Puts a session metric collector. The request format moves from the Protocol16 form
            // to SessionMetricCollectorSerialiser at 24, the same protocol at which
            // LIST_SESSION_METRIC_COLLECTORS changes its reply format. Example: IOS at 22 gets
            // Protocol16SessionMetricCollectorSerialiser, and IOS at 20 gets null.
            if (version >= 24) {
                return serialisers.getInstance(SessionMetricCollectorSerialiser.class);
            }
            if (version >= 22) {
                return serialisers.getInstance(Protocol16SessionMetricCollectorSerialiser.class);
            }
            if (version >= 16) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol16SessionMetricCollectorSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<ErrorReportList> responseSerialiserFor(SerialisationContext serialisers, ClientType type,
                int version) {
            // The error-list reply has one format throughout; only the set of admitted types
            // changes at 22.
            if (version >= 22) {
                return serialisers.getInstance(ErrorReportListSerialiser.class);
            }
            if (version >= 16) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(ErrorReportListSerialiser.class);
                }
            }
            return null;
        }
    }

    private final static class ServiceDefinition126
            extends ServiceDefinitionImpl<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> {
        ServiceDefinition126() {
            super(126, "CREATE_UPDATE_STREAM_AND_SET", null, "true");
        }

        @Override
        public Serialiser<CreateUpdateStreamAndSetRequest> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type,
                int version) {
            // Create-and-set shares CREATE_UPDATE_STREAM's tiers and reply serialisers, while its
            // request uses the create-and-set serialiser of each generation. PYTHON gets null at
            // every protocol.
            if (version >= 27 && type != PYTHON) {
                return serialisers.getInstance(Protocol27CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            if (version >= 26 && type != PYTHON) {
                return serialisers.getInstance(Protocol26CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(CreateUpdateStreamAndSetRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<CreateUpdateStreamResponse> responseSerialiserFor(SerialisationContext serialisers,
                ClientType type,
                int version) {
            // The same reply switch points as CREATE_UPDATE_STREAM, at 19 and 16, keep the two
            // services' replies in step.
            if (version >= 19 && type != PYTHON) {
                return serialisers.getInstance(Protocol19CreateUpdateStreamResponseSerialiser.class);
            }
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
            }
            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    private final static class ServiceDefinition127 extends ServiceDefinitionImpl<UpdateStreamId, Void> {
        ServiceDefinition127() {
            super(127, "CHECK_UPDATE_STREAM", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamId> requestSerialiserFor(SerialisationContext serialisers, ClientType type,
                int version) {
            // Checks an update stream by its id, for every type except PYTHON from 16 and the five
            // listed types at 15.
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(UpdateStreamIdSerialiser.class);
            }
            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamIdSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int version) {
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    private final static class ServiceDefinition128 extends ServiceDefinitionImpl<UpdateStreamRequest, Void> {
        ServiceDefinition128() {
            super(128, "STREAM_SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type,
                int version) {
            // Sets a topic through an update stream, with the same gates as CHECK_UPDATE_STREAM
            // and an empty reply.
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
            }
            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int version) {
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    private final static class ServiceDefinition129 extends ServiceDefinitionImpl<UpdateStreamRequest, Void> {
        ServiceDefinition129() {
            super(129, "STREAM_APPLY_DELTA", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type,
                int version) {
            // Shares its request type, serialiser and gates with STREAM_SET_TOPIC; only the id and
            // the name tell the two services apart.
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
            }
            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int version) {
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    private final static class ServiceDefinition130
            extends ServiceDefinitionImpl<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> {
        ServiceDefinition130() {
            super(130, "STREAM_ADD_TOPIC", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamAddTopicRequest> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type,
                int version) {
            // Adds a topic through an update stream. The request format changes at 26 and 27 and
            // the reply format at 19, as for CREATE_UPDATE_STREAM, and PYTHON is never served.
            if (version >= 27 && type != PYTHON) {
                return serialisers.getInstance(Protocol27UpdateStreamAddTopicRequestSerialiser.class);
            }
            if (version >= 26 && type != PYTHON) {
                return serialisers.getInstance(Protocol26UpdateStreamAddTopicRequestSerialiser.class);
            }
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(UpdateStreamAddTopicRequestSerialiser.class);
            }
            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(UpdateStreamAddTopicRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<UpdateStreamAddTopicResponse> responseSerialiserFor(SerialisationContext serialisers,
                ClientType type,
                int version) {
            if (version >= 19 && type != PYTHON) {
                return serialisers.getInstance(Protocol19UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    private final static class ServiceDefinition131
            extends ServiceDefinitionImpl<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> {
        ServiceDefinition131() {
            super(131, "STREAM_ADD_AND_SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<AddAndSetTopicRequest> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type,
                int version) {
            // Add-and-set through an update stream reuses the ADD_AND_SET_TOPIC request
            // serialisers of each generation. Unlike that service, it has no tier that admits
            // PYTHON.
            if (version >= 27 && type != PYTHON) {
                return serialisers.getInstance(Protocol27AddAndSetTopicRequestSerialiser.class);
            }

            if (version >= 26 && type != PYTHON) {
                return serialisers.getInstance(Protocol26AddAndSetTopicRequestSerialiser.class);
            }

            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(AddAndSetTopicRequestSerialiser.class);
            }

            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(AddAndSetTopicRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<UpdateStreamAddTopicResponse> responseSerialiserFor(SerialisationContext serialisers,
                ClientType type,
                int version) {
            // The reply reuses STREAM_ADD_TOPIC's serialisers, so both stream-based add services
            // share their reply formats.
            if (version >= 19 && type != PYTHON) {
                return serialisers.getInstance(Protocol19UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
            }
            if (version >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition132 extends ServiceDefinitionImpl<LogEntriesRequest, LogEntriesResponse> {
        ServiceDefinition132() {
            super(132, "FETCH_LOG_ENTRIES", null, null);
        }

        @Override
        public Serialiser<LogEntriesRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type,
                int version) {
            // Fetches log entries for JAVA, ANDROID and JAVASCRIPT_BROWSER only, from protocol 15.
            // The switch has no default, so other types leave it and get null.
            if (version >= 15) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(LogEntriesRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<LogEntriesResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type,
                int version) {
            // The reply format changes at 18 while the request format does not. For example, JAVA
            // at 17 reads the reply with Protocol15LogEntriesResponseSerialiser and at 18 with
            // Protocol18LogEntriesResponseSerialiser, and IOS gets null at any protocol.
            if (version >= 18) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol18LogEntriesResponseSerialiser.class);
                }
            }

            if (version >= 15) {
                switch (type) {
                    case JAVA:
                    case ANDROID:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol15LogEntriesResponseSerialiser.class);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition141 extends ServiceDefinitionImpl<Void, ListTopicViewsResult> {

        /* package */ ServiceDefinition141() {
            super(141, "LIST_TOPIC_VIEWS", null, null);
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Lists topic views. The request carries nothing and is written with NullSerialiser,
            // from 16 for every type except PYTHON.
            if (protocol >= 16) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<ListTopicViewsResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            if (protocol >= 16) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(ListTopicViewsResultSerialiser.class);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition142 extends ServiceDefinitionImpl<Void, ServerMetrics> {

        /* package */ ServiceDefinition142() {
            super(142, "GET_SERVER_METRICS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Server metrics are served to ANDROID, JAVA and JAVASCRIPT_BROWSER only, from
            // protocol 16; no later tier admits other types. Its fourth constructor value is
            // "false".
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<ServerMetrics> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(ServerMetricsSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition143 extends ServiceDefinitionImpl<Void, GlobalPermissionsSet> {

        /* package */ ServiceDefinition143() {
            super(143, "LIST_GLOBAL_PERMISSIONS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Lists global permissions from 16 for every type except PYTHON, with an empty
            // request.
            if (protocol >= 16) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<GlobalPermissionsSet> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            if (protocol >= 16) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(GlobalPermissionsSetSerialiser.class);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition144 extends ServiceDefinitionImpl<String, PathPermissionsSet> {

        /* package */ ServiceDefinition144() {
            super(144, "LIST_PATH_PERMISSIONS", null, "false");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The request is the path as a String, from 16 for every type except PYTHON.
            if (protocol >= 16) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(StringSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<PathPermissionsSet> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // From 22 the reply format depends on the type: five types get
            // Protocol22PathPermissionsSetSerialiser and C keeps the Protocol14 one. Any other
            // type breaks out of the switch to the protocol-16 test. For example, DOTNET at 22
            // gets Protocol22, C at 30 gets Protocol14, DOTNET at 21 gets Protocol14, and PYTHON
            // gets null.
            if (protocol >= 22) {
                switch (type) {
                    case ANDROID:
                    case IOS:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                        return serialisers.getInstance(Protocol22PathPermissionsSetSerialiser.class);
                    case C:
                        return serialisers.getInstance(Protocol14PathPermissionsSetSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 16) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol14PathPermissionsSetSerialiser.class);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition145 extends ServiceDefinitionImpl<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics> {

        /* package */ ServiceDefinition145() {
            super(145, "GET_MEASURED_ENTITY_CLASS_METRICS", null, null);
        }

        @Override
        public Serialiser<MeasuredEntityClassMetricsRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The request format changes at 21 for ANDROID, JAVA and JAVASCRIPT_BROWSER, and other
            // types break out of both switches and get null. For example, JAVA at 20 gets
            // Protocol16MeasuredEntityClassMetricsRequestSerialiser and at 21 the Protocol21
            // serialiser.
            if (protocol >= 21) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol21MeasuredEntityClassMetricsRequestSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol16MeasuredEntityClassMetricsRequestSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<MeasuredEntityClassMetrics> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The reply has one format from 16 for the same three types.
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(MeasuredEntityClassMetricsSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition146 extends ServiceDefinitionImpl<Metrics.TopicMetricCollector, Void> {

        /* package */ ServiceDefinition146() {
            super(146, "PUT_TOPIC_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<Metrics.TopicMetricCollector> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The request format has four tiers: TopicMetricCollectorSerialiser from 25, the
            // Protocol24 form at 24, the Protocol16 form from 22 for every type, and the
            // Protocol16 form from 16 for ANDROID, JAVA and JAVASCRIPT_BROWSER. For example, C at
            // 24 gets Protocol24TopicMetricCollectorSerialiser, and C at 20 gets null.
            if (protocol >= 25) {
                return serialisers.getInstance(TopicMetricCollectorSerialiser.class);
            }
            if (protocol >= 24) {
                return serialisers.getInstance(Protocol24TopicMetricCollectorSerialiser.class);
            }
            if (protocol >= 22) {
                return serialisers.getInstance(Protocol16TopicMetricCollectorSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol16TopicMetricCollectorSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The reply carries nothing and serves every type from 22 and the three listed types
            // from 16.
            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition147 extends ServiceDefinitionImpl<String, Void> {

        /* package */ ServiceDefinition147() {
            super(147, "REMOVE_TOPIC_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Removes a topic metric collector by name, with the gates of its session counterpart:
            // every type from 22, three types from 16.
            if (protocol >= 22) {
                return serialisers.getInstance(StringSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(StringSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition148 extends ServiceDefinitionImpl<Void, TopicMetricCollectorList> {

        /* package */ ServiceDefinition148() {
            super(148, "LIST_TOPIC_METRIC_COLLECTORS", null, null);
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Lists topic metric collectors with an empty request, for every type from 22 and
            // three types from 16.
            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(NullSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<TopicMetricCollectorList> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The reply tiers match PUT_TOPIC_METRIC_COLLECTOR's request tiers at 25, 24, 22 and
            // 16, so collectors are listed in the same generation of format in which a session at
            // that protocol puts them.
            if (protocol >= 25) {
                return serialisers.getInstance(TopicMetricCollectorListSerialiser.class);
            }
            if (protocol >= 24) {
                return serialisers.getInstance(Protocol24TopicMetricCollectorListSerialiser.class);
            }
            if (protocol >= 22) {
                return serialisers.getInstance(Protocol16TopicMetricCollectorListSerialiser.class);
            }
            if (protocol >= 16) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol16TopicMetricCollectorListSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition149 extends ServiceDefinitionImpl<JmxFetchRequest, JmxFetchResponse> {

        /* package */ ServiceDefinition149() {
            super(149, "FETCH_JMX_VALUES", null, "false");
        }

        @Override
        public Serialiser<JmxFetchRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // JMX fetch is served to ANDROID, JAVA and JAVASCRIPT_BROWSER only, from 17, and the
            // request format changes at 20. For example, ANDROID at 19 gets
            // Protocol17JmxFetchRequestSerialiser and at 20 the Protocol20 serialiser, while
            // DOTNET gets null at every protocol.
            if (protocol >= 20) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol20JmxFetchRequestSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 17) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol17JmxFetchRequestSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<JmxFetchResponse> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The reply format changes at the same protocol, 20, as the request format.
            if (protocol >= 20) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol20JmxFetchResponseSerialiser.class);
                    default:
                        break;
                }
            }
            if (protocol >= 17) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(Protocol17JmxFetchResponseSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition151 extends ServiceDefinitionImpl<ApplyJSONPatchRequest, Integer> {

        /* package */ ServiceDefinition151() {
            super(151, "APPLY_JSON_PATCH", null, "true");
        }

        @Override
        public Serialiser<ApplyJSONPatchRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Applies a JSON patch. The request format is Protocol27 from 27, Protocol26 at 26 and
            // ApplyJSONPatchRequestSerialiser from 17 to 25, each for every type except PYTHON,
            // which gets null at every protocol.
            if (protocol >= 27) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol27ApplyJSONPatchRequestSerialiser.class);
                }
            }
            if (protocol >= 26) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol26ApplyJSONPatchRequestSerialiser.class);
                }
            }
            if (protocol >= 17) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(ApplyJSONPatchRequestSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Integer> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The Integer reply has one format from 17.
            if (protocol >= 17) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(IntegerSerialiser.class);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition157 extends ServiceDefinitionImpl<RemoteServerDefinition, CreateRemoteServerResult> {

        /* package */ ServiceDefinition157() {
            super(157, "CREATE_REMOTE_SERVER", null, "true");
        }

        @Override
        public Serialiser<RemoteServerDefinition> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Remote server definitions have three formats, chosen at 25, 23 and 18, for every
            // type except PYTHON. For example, JAVA at 24 gets
            // Protocol23RemoteServerDefinitionSerialiser.
            if (protocol >= 25) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol25RemoteServerDefinitionSerialiser.class);
                }
            }
            if (protocol >= 23) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol23RemoteServerDefinitionSerialiser.class);
                }
            }
            if (protocol >= 18) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol18RemoteServerDefinitionSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<CreateRemoteServerResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // The result's format changes at the same protocols as the request's.
            if (protocol >= 25) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol25CreateRemoteServerResultSerialiser.class);
                }
            }
            if (protocol >= 23) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol23CreateRemoteServerResultSerialiser.class);
                }
            }
            if (protocol >= 18) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol18CreateRemoteServerResultSerialiser.class);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition158 extends ServiceDefinitionImpl<String, Void> {

        /* package */ ServiceDefinition158() {
            super(158, "REMOVE_REMOTE_SERVER", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Removes a remote server by name, from 18 for every type except PYTHON.
            if (protocol >= 18) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(StringSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            if (protocol >= 18) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(NullSerialiser.class);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition159 extends ServiceDefinitionImpl<IBytes, ReplaceLicenceResponse> {

        /* package */ ServiceDefinition159() {
            super(159, "REPLACE_LICENCE", null, "true");
        }

        @Override
        public Serialiser<IBytes> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Replaces the licence from raw bytes written with IBytesSerialiser, for ANDROID, JAVA
            // and JAVASCRIPT_BROWSER only, from 18.
            if (protocol >= 18) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(IBytesSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Serialiser<ReplaceLicenceResponse> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            if (protocol >= 18) {
                switch (type) {
                    case ANDROID:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers.getInstance(ReplaceLicenceResponseSerialiser.class);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition162 extends ServiceDefinitionImpl<String, CountOrParserErrors> {

        /* package */ ServiceDefinition162() {
            super(162, "CLOSE_CLIENT_FILTER", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            // Closes every session matching a filter string, replying with
            // CountOrParserErrorsSerialiser, from 18 for every type except PYTHON.
            if (protocol >= 18) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(StringSerialiser.class);
                }
            }
            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

            if (protocol >= 18) {
                if (type != ClientType.PYTHON) {
                    return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition163 extends ServiceDefinitionImpl<SetClientQueueConflationFilterRequest, CountOrParserErrors> {
        /* package */ ServiceDefinition163() {
            super(163, "SET_CLIENT_CONFLATION_FILTER", null, "true");
        }

    /*
     * This service is used to set the filter used for queue conflation in the
     * client.
     */

        @Override
        public Serialiser<SetClientQueueConflationFilterRequest> requestSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            // Sets the queue conflation of every session matching a filter, with the gate and
            // reply serialiser of CLOSE_CLIENT_FILTER.
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers.getInstance(
                    SetClientQueueConflationFilterRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<CountOrParserErrors> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers.getInstance(CountOrParserErrorsSerialiser.class);
            }
            return null;
        }
    }

    /**
     * This service is used to list remote servers.
     */
    private static final class ServiceDefinition164 extends ServiceDefinitionImpl<
            Void, ListRemoteServersResult> {
        ServiceDefinition164() {
            super(164, "LIST_REMOTE_SERVERS",
                null,
                null);
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {
            // Lists remote servers with an empty request, from 18 for every type except PYTHON.
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<ListRemoteServersResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {
            // The reply format changes at 25 and 23, the protocols at which CREATE_REMOTE_SERVER
            // changes format. For example, DOTNET at 23 gets
            // Protocol23ListRemoteServersResultSerialiser and at 22 the Protocol18 serialiser.
            if (protocol >= 25 && type != ClientType.PYTHON) {
                return serialisers.getInstance(
                    Protocol25ListRemoteServersResultSerialiser.class);
            } else if (protocol >= 23 && type != ClientType.PYTHON) {
                return serialisers.getInstance(
                    Protocol23ListRemoteServersResultSerialiser.class);
            } else if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers.getInstance(
                    Protocol18ListRemoteServersResultSerialiser.class);
            }

            return null;
        }
    }

    /**
     * This service is used to query the connection status of a remote server.
     */
    private static final class ServiceDefinition165 extends ServiceDefinitionImpl<
        String, RemoteServers.CheckRemoteServerResult> {
        ServiceDefinition165() {
            super(165, "CHECK_REMOTE_SERVER",
                null,
                "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {
            // Checks a remote server named by a String, from 18 for every type except PYTHON.
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers.getInstance(StringSerialiser.class);
            }

            return null;
        }

        @Override
        public Serialiser<RemoteServers.CheckRemoteServerResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers.getInstance(
                    CheckRemoteServerResultSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Time series append command with timestamps.
     */
    private static final class ServiceDefinition166 extends ServiceDefinitionImpl<
            TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata> {
        ServiceDefinition166() {
            super(166, "TIME_SERIES_TIMESTAMP_APPEND",
                    null,
                    "true");
        }

        @Override
        public Serialiser<TimeSeriesTimestampAppendRequest> requestSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            // Timestamped append serves every type from 24 and every type except PYTHON from 19,
            // and shares its reply serialiser with TIME_SERIES_APPEND. Example: PYTHON at 23 gets
            // null, and PYTHON at 24 is served.
            if (protocol >= 24) {
                return serialisers.getInstance(TimeSeriesTimestampAppendRequestSerialiser.class);
            } else if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesTimestampAppendRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<TimeSeries.EventMetadata> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 24) {
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            } else if (protocol >= 19 && type != ClientType.PYTHON) {
                return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Service to fetch details of the currently connected sessions.
     */
    private static final class ServiceDefinition168 extends ServiceDefinitionImpl<
            SessionFetchQuery, SessionFetchQueryResult> {
        ServiceDefinition168() {
            super(168, "SESSION_FETCH",
                null,
                null);
        }

        @Override
        public Serialiser<SessionFetchQuery> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int protocol) {
            // Session fetch is served to JAVA and ANDROID from 20 and to JAVASCRIPT_BROWSER from
            // 21; each switch falls through on default to the next test. Example:
            // JAVASCRIPT_BROWSER at 20 misses both lists and gets null.
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(SessionFetchQuerySerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            if (protocol >= 20) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(SessionFetchQuerySerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }

        @Override
        public Serialiser<SessionFetchQueryResult> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            // The reply tiers repeat the request tiers.
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(SessionFetchQueryResultSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            if (protocol >= 20) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(SessionFetchQueryResultSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }
    }

    /**
     * The gateway client request command.
     */
    private static final class ServiceDefinition170 extends ServiceDefinitionImpl<
            GatewayClientRequest,
            GatewayResponse> {
        ServiceDefinition170() {
            super(170, "GATEWAY_CLIENT_REQUEST",
                null,
                null);
        }

        @Override
        public Serialiser<GatewayClientRequest> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int protocol) {
            // Gateway client request, for JAVA, ANDROID and JAVASCRIPT_BROWSER from 21.
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(GatewayClientRequestSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }

        @Override
        public Serialiser<GatewayResponse> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            // The reply format changes at 24 although the request format does not. For example,
            // ANDROID at 23 gets GatewayResponseSerialiser and at 24
            // Protocol24GatewayResponseSerialiser.
            if (protocol >= 24) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(Protocol24GatewayResponseSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(GatewayResponseSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }
    }

    /**
     * The gateway request command.
     */
    private static final class ServiceDefinition171 extends ServiceDefinitionImpl<
            GatewayRequest,
            GatewayResponse> {
        ServiceDefinition171() {
            super(171, "GATEWAY_REQUEST",
                null,
                null);
        }

        @Override
        public Serialiser<GatewayRequest> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int protocol) {
            // Gateway request for JAVA and ANDROID only, from 21. JAVASCRIPT_BROWSER, which
            // GATEWAY_CLIENT_REQUEST serves, gets null here.
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(GatewayRequestSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }

        @Override
        public Serialiser<GatewayResponse> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            // Shares GATEWAY_CLIENT_REQUEST's reply serialisers and its change at 24, limited to
            // the same two types as the request.
            if (protocol >= 24) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(Protocol24GatewayResponseSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(GatewayResponseSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }
    }

    /**
     * The gateway client request registration command.
     */
    private static final class ServiceDefinition173 extends ServiceDefinitionImpl<GatewayClientKey, Void> {
        ServiceDefinition173() {
            super(173, "REGISTER_GATEWAY_CLIENT",
                null,
                "true");
        }

        @Override
        public Serialiser<GatewayClientKey> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int protocol) {
            // Registers a gateway client by key, for JAVA, ANDROID and JAVASCRIPT_BROWSER from 21.
            // The same key serialiser serves removal in ServiceDefinition174.
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(GatewayClientKeySerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(NullSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }
    }

    /**
     * The gateway client request registration removal command.
     */
    private static final class ServiceDefinition174 extends ServiceDefinitionImpl<GatewayClientKey, Void> {
        ServiceDefinition174() {
            super(174, "REMOVE_GATEWAY_CLIENT",
                null,
                "true");
        }

        @Override
        public Serialiser<GatewayClientKey> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int protocol) {
            // Removes a gateway client by key, with the same types and protocol as registration.
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(GatewayClientKeySerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(NullSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }
    }

    /**
     * The get gateway clients command.
     */
    private static final class ServiceDefinition175 extends ServiceDefinitionImpl<Void, GatewayClientList> {
        ServiceDefinition175() {
            super(175, "GET_GATEWAY_CLIENTS",
                null,
                null);
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int protocol) {
            // Gets the gateway client list with an empty request, for the same three types from
            // 21.
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(NullSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }

        @Override
        public Serialiser<GatewayClientList> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 21) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(GatewayClientListSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }
    }

    /**
     * The put branch mapping table command.
     */
    private static final class ServiceDefinition176 extends ServiceDefinitionImpl<
    SessionTrees.BranchMappingTable, Void> {
        ServiceDefinition176() {
            super(176, "PUT_BRANCH_MAPPING_TABLE",
                null,
                "true");
        }

        @Override
        public Serialiser<SessionTrees.BranchMappingTable> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int protocol) {
            // Unlike most definitions here, the session-tree services with ids 176 to 178 check no
            // client type: from protocol 22 every type, PYTHON included, is served.
            if (protocol >= 22) {
                return serialisers.getInstance(BranchMappingTableSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * The get branches with mappings command.
     */
    private static final class ServiceDefinition177 extends ServiceDefinitionImpl<
    Void, SessionTreeBranchList> {
        ServiceDefinition177() {
            super(177, "GET_SESSION_TREE_BRANCHES_WITH_MAPPINGS",
                null,
                null);
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int protocol) {
            // Lists session tree branches with an empty request, from 22 for every type.
            if (protocol >= 22) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<SessionTreeBranchList> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 22) {
                return serialisers.getInstance(SessionTreeBranchListSerialiser.class);
            }
            return null;
        }
    }

    /**
     * The get branch mapping table command.
     */
    private static final class ServiceDefinition178 extends ServiceDefinitionImpl<
    String, SessionTrees.BranchMappingTable> {
        ServiceDefinition178() {
            super(178, "GET_BRANCH_MAPPING_TABLE",
                null,
                null);
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int protocol) {
            // The request is a String. The reply is read with the BranchMappingTableSerialiser
            // that writes the request of PUT_BRANCH_MAPPING_TABLE, so a table is put and read back
            // in one format.
            if (protocol >= 22) {
                return serialisers.getInstance(StringSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<SessionTrees.BranchMappingTable> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 22) {
                return serialisers.getInstance(BranchMappingTableSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Missing topic propagation.
     */
    private static final class ServiceDefinition179 extends ServiceDefinitionImpl<
    MissingTopicEvent, Void> {
        ServiceDefinition179() {
            super(179, "MISSING_TOPIC_PROPAGATOR",
                null,
                null);
        }

        @Override
        public Serialiser<MissingTopicEvent> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {
            // Missing topic events for JAVA and ANDROID from 23; other types break out of the
            // switch to null.
            if (protocol >= 23) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(MissingTopicEventSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 23) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(NullSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }
    }

    /**
     * Gateway client registration.
     */
    private static final class ServiceDefinition180 extends ServiceDefinitionImpl<
    GatewayClient, GatewayRegistrationResponse> {
        ServiceDefinition180() {
            super(180, "GATEWAY_REGISTRATION",
                null,
                "true");
        }

        @Override
        public Serialiser<GatewayClient> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {
            // Gateway registration for JAVA and ANDROID from 23. Its GatewayClient request
            // serialiser is shared with GATEWAY_SAVE_CONFIGURATION.
            if (protocol >= 23) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(GatewayClientSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }

        @Override
        public Serialiser<GatewayRegistrationResponse> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 23) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(GatewayRegistrationResponseSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }
    }

    /**
     * Gateway save configuration.
     */
    private static final class ServiceDefinition181 extends ServiceDefinitionImpl<
    GatewayClient, Void> {
        ServiceDefinition181() {
            super(181, "GATEWAY_SAVE_CONFIGURATION",
                null,
                "true");
        }

        @Override
        public Serialiser<GatewayClient> requestSerialiserFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {
            // Saves a gateway's configuration, with the same request serialiser and gate as
            // GATEWAY_REGISTRATION and an empty reply.
            if (protocol >= 23) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(GatewayClientSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 23) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(NullSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }
    }

    /**
     * Service to retrieve the topic view for a topic.
     */
    private static final class ServiceDefinition182 extends ServiceDefinitionImpl<String, GetTopicViewResult> {
        ServiceDefinition182() {
            super(182, "GET_TOPIC_VIEW", null, null);
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type,
                int protocol) {
            // Gets the topic view for a path String, from 24 for every type except PYTHON.
            if (protocol >= 24 && type != ClientType.PYTHON) {
                return serialisers.getInstance(StringSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<GetTopicViewResult> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {
            if (protocol >= 24 && type != ClientType.PYTHON) {
                return serialisers.getInstance(GetTopicViewResultSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Gateway validation.
     */
    private static final class ServiceDefinition183 extends ServiceDefinitionImpl<
            GatewayValidationRequest, Gateway.GatewayValidationResponse> {
        ServiceDefinition183() {
            super(183, "GATEWAY_VALIDATION",
                null,
                "true");
        }

        @Override
        public Serialiser<GatewayValidationRequest> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {
            // Gateway validation for JAVA and ANDROID from 24.
            if (protocol >= 24) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(GatewayValidationRequestSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }

        @Override
        public Serialiser<Gateway.GatewayValidationResponse> responseSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {
            if (protocol >= 24) {
                switch (type) {
                case JAVA:
                case ANDROID: {
                    return serialisers.getInstance(GatewayValidationResponseSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }
    }

    /**
     * Close another session. Protocol 4 and up, every client type but PYTHON.
     */
    private static final class ServiceDefinition14 extends ServiceDefinitionImpl<CloseClientRequest, Void> {
        ServiceDefinition14() {
            super(14, "CLOSE_CLIENT", null, "true");
        }

        @Override
        public Serialiser<CloseClientRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(CloseClientRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The empty reply uses the same gate, so every session allowed to send the request can
            // read its reply.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Set queue conflation for another session. Same gate as CLOSE_CLIENT.
     */
    private static final class ServiceDefinition15 extends ServiceDefinitionImpl<SetClientQueueConflationRequest, Void> {
        ServiceDefinition15() {
            super(15, "SET_CLIENT_CONFLATION", null, "true");
        }

        @Override
        public Serialiser<SetClientQueueConflationRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(SetClientQueueConflationRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Control client registration. Protocol 4 and up, every client type but PYTHON.
     */
    private static final class ServiceDefinition18 extends ServiceDefinitionImpl<ControlRegistrationRequestImpl, Void> {
        ServiceDefinition18() {
            super(18, "SERVER_CONTROL_REGISTRATION", null, null);
        }

        @Override
        public Serialiser<ControlRegistrationRequestImpl> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The request type is the concrete ControlRegistrationRequestImpl. The reply carries
            // nothing and shares the protocol-4 gate.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(ControlRegistrationRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Deregistration counterpart of ServiceDefinition18, taking only the parameters.
     */
    private static final class ServiceDefinition19 extends ServiceDefinitionImpl<ControlRegistrationParameters, Void> {
        ServiceDefinition19() {
            super(19, "SERVER_CONTROL_DEREGISTRATION", null, null);
        }

        @Override
        public Serialiser<ControlRegistrationParameters> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: C at 4 gets the parameters serialiser, and PYTHON at any protocol gets
            // null.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(ControlRegistrationParametersSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Topic control client registration. Protocol 4 and up, every client type but PYTHON.
     */
    private static final class ServiceDefinition20 extends ServiceDefinitionImpl<TopicControlRegistrationRequest, Void> {
        ServiceDefinition20() {
            super(20, "TOPIC_CONTROL_REGISTRATION", null, null);
        }

        @Override
        public Serialiser<TopicControlRegistrationRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: JAVA at 30 and IOS at 4 are served, and any type at 3 gets null.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(TopicControlRegistrationRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Deregistration counterpart of ServiceDefinition20, taking only the parameters.
     */
    private static final class ServiceDefinition21 extends ServiceDefinitionImpl<TopicControlRegistrationParameters, Void> {
        ServiceDefinition21() {
            super(21, "TOPIC_CONTROL_DEREGISTRATION", null, null);
        }

        @Override
        public Serialiser<TopicControlRegistrationParameters> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Takes only the registration parameters, like the server control deregistration
            // above.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(TopicControlRegistrationParametersSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * One-way unsubscription notification. The clients served follow SUBSCRIBE: every type from
     * protocol 19, all but PYTHON from 4. The encoding of the reason changes with the protocol,
     * so the newest format is tested first.
     */
    private static final class ServiceDefinition42 extends ServiceDefinitionImpl<UnsubscriptionNotification, Void>
        implements OneWayServiceDefinition<UnsubscriptionNotification> {
        ServiceDefinition42() {
            super(42, "NOTIFY_UNSUBSCRIPTION", null, null);
        }

        @Override
        public Serialiser<UnsubscriptionNotification> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // This early return enforces the rule that PYTHON is served only from 19; other types
            // pass on to the protocol tiers.
            if (protocol < 19 && type == ClientType.PYTHON) {
                return null;
            }
            // Four formats, newest first. Example: PYTHON at 20 and JAVA at 14 get
            // Protocol14UnsubscriptionNotificationSerialiser, JAVA at 10 gets the Protocol9 one,
            // and JAVA at 4 gets Protocol5UnsubscriptionNotificationSerialiser. The number in that
            // last name is not the lowest protocol the tier serves.
            if (protocol >= 22) {
                return serialisers.getInstance(Protocol22UnsubscriptionNotificationSerialiser.class);
            }
            else if (protocol >= 14) {
                return serialisers.getInstance(Protocol14UnsubscriptionNotificationSerialiser.class);
            }
            else if (protocol >= 9) {
                return serialisers.getInstance(Protocol9UnsubscriptionNotificationSerialiser.class);
            }
            else if (protocol >= 4) {
                return serialisers.getInstance(Protocol5UnsubscriptionNotificationSerialiser.class);
            }
            // Reached only below protocol 4, for any type.
            return null;
        }
    }

    /**
     * Missing topic propagation, used by sessions before protocol 23. Protocol 4 and up, every
     * client type but PYTHON.
     */
    private static final class ServiceDefinition49 extends ServiceDefinitionImpl<MissingTopicPropagationRequest, Boolean> {
        ServiceDefinition49() {
            super(49, "MISSING_TOPIC_PROPAGATION", null, null);
        }

        @Override
        public Serialiser<MissingTopicPropagationRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Boolean reply, with a gate of protocol 4 for every type except PYTHON, as for
            // MISSING_TOPIC.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(MissingTopicPropagationRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(BooleanSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Missing topic request to a registered handler. Same gate as ServiceDefinition49.
     */
    private static final class ServiceDefinition50 extends ServiceDefinitionImpl<MissingTopicRequest, Boolean> {
        ServiceDefinition50() {
            super(50, "MISSING_TOPIC", null, null);
        }

        @Override
        public Serialiser<MissingTopicRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: ANDROID at 4 gets the request serialiser, and PYTHON at 28 gets null.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(MissingTopicRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Boolean> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(BooleanSerialiser.class);
            }
            return null;
        }
    }

    /**
     * System ping. Every client type from protocol 19, all but PYTHON from 4.
     */
    private static final class ServiceDefinition55 extends ServiceDefinitionImpl<PingRequest, PingResponse> {
        ServiceDefinition55() {
            super(55, "SYSTEM_PING", null, null);
        }

        @Override
        public Serialiser<PingRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Because && binds tighter than ||, this reads protocol >= 19 || (protocol >= 4 &&
            // type != PYTHON). PYTHON is served from 19 and other types from 4; for example,
            // PYTHON at 18 gets null.
            if (protocol >= 19 || protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(PingRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<PingResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 19 || protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(PingResponseSerialiser.class);
            }
            return null;
        }
    }

    /**
     * User ping. Same serialisers and gate as SYSTEM_PING.
     */
    private static final class ServiceDefinition56 extends ServiceDefinitionImpl<PingRequest, PingResponse> {
        ServiceDefinition56() {
            super(56, "USER_PING", null, null);
        }

        @Override
        public Serialiser<PingRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The same precedence applies, so USER_PING and SYSTEM_PING admit the same sessions.
            if (protocol >= 19 || protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(PingRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<PingResponse> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 19 || protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(PingResponseSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Get the system authentication configuration. The request carries nothing. Protocol 4 and
     * up, every client type but PYTHON.
     */
    private static final class ServiceDefinition57
        extends ServiceDefinitionImpl<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration> {
        ServiceDefinition57() {
            super(57, "GET_SYSTEM_AUTHENTICATION", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Even an empty request is given NullSerialiser rather than null, because null here
            // marks a session that is not served.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration> responseSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(SystemAuthenticationConfigurationSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Update the system authentication configuration with a script; the reply lists the errors
     * found in it. Same gate as GET_SYSTEM_AUTHENTICATION.
     */
    private static final class ServiceDefinition58 extends ServiceDefinitionImpl<SecurityCommandScript, ErrorReportList> {
        ServiceDefinition58() {
            super(58, "UPDATE_SYSTEM_AUTHENTICATION", null, "true");
        }

        @Override
        public Serialiser<SecurityCommandScript> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The script request serialiser is shared with UPDATE_SECURITY.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(SecurityCommandScriptSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<ErrorReportList> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(ErrorReportListSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Get the security configuration. The request carries nothing. Protocol 4 and up, every
     * client type but PYTHON.
     */
    private static final class ServiceDefinition59 extends ServiceDefinitionImpl<Void, SecurityControl.SecurityConfiguration> {
        ServiceDefinition59() {
            super(59, "GET_SECURITY", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: DOTNET at 4 gets NullSerialiser for the empty request, and PYTHON gets
            // null.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<SecurityControl.SecurityConfiguration> responseSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(SecurityConfigurationSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Update the security configuration with a script. Same serialisers and gate as
     * UPDATE_SYSTEM_AUTHENTICATION.
     */
    private static final class ServiceDefinition60 extends ServiceDefinitionImpl<SecurityCommandScript, ErrorReportList> {
        ServiceDefinition60() {
            super(60, "UPDATE_SECURITY", null, "true");
        }

        @Override
        public Serialiser<SecurityCommandScript> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The request and reply serialisers are the same as UPDATE_SYSTEM_AUTHENTICATION's.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(SecurityCommandScriptSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<ErrorReportList> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(ErrorReportListSerialiser.class);
            }
            return null;
        }
    }

    /**
     * One-way session properties event, the counterpart of SESSION_PROPERTIES_REGISTRATION. It is
     * served to the clients of ServiceDefinition81 from protocol 16, the first protocol of its
     * serialiser.
     */
    private static final class ServiceDefinition70 extends ServiceDefinitionImpl<SessionPropertiesEvent, Void>
        implements OneWayServiceDefinition<SessionPropertiesEvent> {
        ServiceDefinition70() {
            super(70, "SESSION_PROPERTIES_EVENT", "6.3", null);
        }

        @Override
        public Serialiser<SessionPropertiesEvent> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // PYTHON at 18 or above fails the first test and reaches the switch, whose default
            // returns null, so PYTHON is never served. IOS is served only from 18. For example, C
            // at 16 is served and C at 15 gets null.
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol16SessionPropertiesEventSerialiser.class);
            }
            else if (protocol >= 16) {
                switch (type) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case C:
                case ANDROID:
                    return serialisers.getInstance(Protocol16SessionPropertiesEventSerialiser.class);
                default:
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * One-way batch of session properties events, the counterpart of
     * SESSION_PROPERTIES_REGISTRATION_2, with the same gate as ServiceDefinition81.
     */
    private static final class ServiceDefinition82 extends ServiceDefinitionImpl<SessionPropertiesEventBatch, Void>
        implements OneWayServiceDefinition<SessionPropertiesEventBatch> {
        ServiceDefinition82() {
            super(82, "SESSION_PROPERTIES_EVENT_2", null, null);
        }

        @Override
        public Serialiser<SessionPropertiesEventBatch> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Same tiers as SESSION_PROPERTIES_REGISTRATION_2, so every session able to register
            // that way can receive batches; PYTHON gets null at every protocol.
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers.getInstance(SessionPropertiesEventBatchSerialiser.class);
            }
            else if (protocol >= 4) {
                switch (type) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case C:
                case ANDROID:
                    return serialisers.getInstance(SessionPropertiesEventBatchSerialiser.class);
                default:
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * One-way subscription notification, carrying the topic's specification. The clients served
     * follow SUBSCRIBE: every type from protocol 19, all but PYTHON from 4.
     */
    private static final class ServiceDefinition87 extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
        implements OneWayServiceDefinition<TopicSpecificationInfo> {
        ServiceDefinition87() {
            super(87, "NOTIFY_SUBSCRIPTION", null, null);
        }

        @Override
        public Serialiser<TopicSpecificationInfo> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Same precedence as SYSTEM_PING: PYTHON from 19, other types from 4.
            if (protocol >= 19 || protocol >= 4 && type != ClientType.PYTHON) {
                return serialisers.getInstance(TopicSpecificationInfoSerialiser.class);
            }
            return null;
        }
    }

    /**
     * One-way topic notification events, the counterpart of TOPIC_NOTIFICATION_SELECTION, with
     * the same gate: protocol 12 and up, all but PYTHON.
     */
    private static final class ServiceDefinition92 extends ServiceDefinitionImpl<TopicNotificationEvent, Void>
        implements OneWayServiceDefinition<TopicNotificationEvent> {
        ServiceDefinition92() {
            super(92, "TOPIC_NOTIFICATION_EVENTS", null, null);
        }

        @Override
        public Serialiser<TopicNotificationEvent> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: IOS at 12 is served, and PYTHON at any protocol gets null.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return serialisers.getInstance(TopicNotificationEventSerialiser.class);
            }
            return null;
        }
    }

    /**
     * One-way topic descendant events. Same gate as ServiceDefinition92.
     */
    private static final class ServiceDefinition93 extends ServiceDefinitionImpl<TopicDescendantEvent, Void>
        implements OneWayServiceDefinition<TopicDescendantEvent> {
        ServiceDefinition93() {
            super(93, "TOPIC_DESCENDANT_EVENTS", null, null);
        }

        @Override
        public Serialiser<TopicDescendantEvent> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Shares the gate of TOPIC_NOTIFICATION_EVENTS, so both event kinds reach the same
            // sessions.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return serialisers.getInstance(TopicDescendantEventSerialiser.class);
            }
            return null;
        }
    }

    /**
     * One-way response from a session to a MESSAGING_FILTER_SENDER request, with the same tiers
     * as ServiceDefinition102.
     */
    private static final class ServiceDefinition103 extends ServiceDefinitionImpl<FilterResponse, Void>
        implements OneWayServiceDefinition<FilterResponse> {
        ServiceDefinition103() {
            super(103, "FILTER_RESPONSE", null, null);
        }

        @Override
        public Serialiser<FilterResponse> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The tiers widen as the protocol rises: JAVA, ANDROID and JAVASCRIPT_BROWSER from 12,
            // DOTNET and IOS added from 13, every type except PYTHON from 15, and every type from
            // 19. For example, DOTNET at 12 gets null and is served from 13.
            if (protocol >= 19) {
                return serialisers.getInstance(FilterResponseSerialiser.class);
            }
            else if (protocol >= 15 && type != ClientType.PYTHON) {
                return serialisers.getInstance(FilterResponseSerialiser.class);
            }
            if (protocol >= 13) {
                switch (type) {
                case DOTNET:
                case IOS:
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(FilterResponseSerialiser.class);
                default:
                }
            }
            if (protocol >= 12) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER:
                    return serialisers.getInstance(FilterResponseSerialiser.class);
                default:
                }
            }
            return null;
        }
    }

    /**
     * Secondary acceptor registration, from protocol 25 (the first remote server protocol with
     * secondary acceptors) for every type but Python.
     */
    private static final class ServiceDefinition184 extends ServiceDefinitionImpl<SecondaryAcceptorRegistration, Void> {
        ServiceDefinition184() {
            super(184, "SECONDARY_ACCEPTOR_REGISTRATION", null, "true");
        }

        @Override
        public Serialiser<SecondaryAcceptorRegistration> requestSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // Both directions use the same gate, so the empty reply is readable by every session
            // that may register.
            if (protocol >= 25 && type != ClientType.PYTHON) {
                return serialisers.getInstance(SecondaryAcceptorRegistrationSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 25 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Gateway client detail list, for the gateway clients of GET_GATEWAY_CLIENTS (Java, Android
     * and browser) from protocol 25.
     */
    private static final class ServiceDefinition185 extends ServiceDefinitionImpl<
        GatewayClientDetailListRequest, GatewayClientDetailList> {
        ServiceDefinition185() {
            super(185, "GET_GATEWAY_CLIENT_DETAIL_LIST", null, null);
        }

        @Override
        public Serialiser<GatewayClientDetailListRequest> requestSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // The switch has no case for other types; they fall out to the final null.
            if (protocol >= 25) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(GatewayClientDetailListRequestSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }

        @Override
        public Serialiser<GatewayClientDetailList> responseSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 25) {
                switch (type) {
                case JAVA:
                case ANDROID:
                case JAVASCRIPT_BROWSER: {
                    return serialisers.getInstance(GatewayClientDetailListSerialiser.class);
                }
                default:
                    // Nothing to do
                }
            }
            return null;
        }
    }

    /**
     * Get metrics, from protocol 26 for every type but Python.
     */
    private static final class ServiceDefinition186 extends ServiceDefinitionImpl<SerializableMetricsRequest, MetricsResultImpl> {
        ServiceDefinition186() {
            super(186, "GET_METRICS", null, "false");
        }

        @Override
        public Serialiser<SerializableMetricsRequest> requestSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // The metrics request and result each have a single Protocol26 format.
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26MetricsRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<MetricsResultImpl> responseSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 26 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26MetricsResultSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Set a metric alert, from protocol 28 for every type but Python.
     */
    private static final class ServiceDefinition187 extends ServiceDefinitionImpl<SetMetricAlertRequest, SetMetricAlertResult> {
        ServiceDefinition187() {
            super(187, "SET_METRIC_ALERT", null, "true");
        }

        @Override
        public Serialiser<SetMetricAlertRequest> requestSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // Both serialisers carry Protocol28 in their names, and neither direction has an older
            // tier.
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol28SetMetricAlertRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<SetMetricAlertResult> responseSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol28SetMetricAlertResultSerialiser.class);
            }
            return null;
        }
    }

    /**
     * List metric alerts; the request carries nothing. Same gate as SET_METRIC_ALERT.
     */
    private static final class ServiceDefinition188 extends ServiceDefinitionImpl<Void, ListMetricAlertsResult> {
        ServiceDefinition188() {
            super(188, "LIST_METRIC_ALERTS", null, "false");
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // Example: JAVA at 27 gets null, and JAVA at 28 gets NullSerialiser for the empty
            // request.
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<ListMetricAlertsResult> responseSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol28ListMetricAlertsResultSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Register a session event listener, from protocol 28 for every type but Python. The reply
     * lists the errors found in the request, such as an invalid session filter.
     */
    private static final class ServiceDefinition189 extends ServiceDefinitionImpl<
        SessionEventListenerRegistrationRequest, ErrorReportList> {
        ServiceDefinition189() {
            super(189, "SESSION_EVENT_REGISTRATION", null, "true");
        }

        @Override
        public Serialiser<SessionEventListenerRegistrationRequest> requestSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            // The request serialiser is the Protocol28 form; the error-list reply reuses
            // ErrorReportListSerialiser, which also serves the security script updates.
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol28SessionEventListenerRegistrationRequestSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<ErrorReportList> responseSerialiserFor(
            SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(ErrorReportListSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Deregister a session event listener by the conversation id of its registration. Same gate
     * as SESSION_EVENT_REGISTRATION.
     */
    private static final class ServiceDefinition190 extends ServiceDefinitionImpl<ConversationId, Void> {
        ServiceDefinition190() {
            super(190, "SESSION_EVENT_DEREGISTRATION", null, "true");
        }

        @Override
        public Serialiser<ConversationId> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // ConversationId is also the request of TOPIC_NOTIFICATION_DEREGISTRATION, with the
            // same ConversationIdSerialiser but a lower gate there, protocol 12.
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(ConversationIdSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Remove a metric alert by name. Same gate as SET_METRIC_ALERT.
     */
    private static final class ServiceDefinition191 extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition191() {
            super(191, "REMOVE_METRIC_ALERT", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The alert name is sent as a String, and the reply carries nothing.
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(StringSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Usage snapshot, from protocol 28 (the protocol of its serialiser) for every type but
     * Python.
     */
    private static final class ServiceDefinition195 extends ServiceDefinitionImpl<UsageSnapshot, Void> {
        ServiceDefinition195() {
            super(195, "USAGE_SNAPSHOT", null, null);
        }

        @Override
        public Serialiser<UsageSnapshot> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            // The snapshot request and the empty reply share this gate, so a session below 28, or
            // any PYTHON session, gets null for both.
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(UsageSnapshotSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
            if (protocol >= 28 && type != ClientType.PYTHON) {
                return serialisers.getInstance(NullSerialiser.class);
            }
            return null;
        }
    }

}
