package com.dortaria.diffusion.command.services.definition;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientDetailListRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistration;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

public final class CommonServices
{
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

}
