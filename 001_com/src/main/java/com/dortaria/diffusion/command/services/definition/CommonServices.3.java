package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.types.ErrorReportList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Central registry of service definitions. Each definition is a public constant that the static
 * block also indexes by its numeric id. Adding one means declaring the constant above the static
 * block and storing it there at the id passed to its constructor.
 */
public final class CommonServices {

	/**
	 * Lookup table from service id to definition, filled only by the static block below. The
	 * length of 196 must stay above the largest id stored (195). Ids with no definition stay null,
	 * so a lookup must check for null as well as for range. The array is public and mutable, so
	 * the FindBugs warning about exposing it is suppressed here.
	 */
	@SuppressFBWarnings("MS_PKGPROTECT")
	public static final ServiceDefinition<?, ?>[] BY_SERVICE_ID = new ServiceDefinition<?, ?>[196];

	// Subscription control

	public static final ServiceDefinition<String, Void> SUBSCRIBE = new ServiceDefinition3();
	/**
	 * Same types as SUBSCRIBE. Only the id and name separate the two.
	 */
	public static final ServiceDefinition<String, Void> UNSUBSCRIBE = new ServiceDefinition4();
	public static final ServiceDefinition<ChangePrincipalRequest, Boolean> CHANGE_PRINCIPAL = new ServiceDefinition5();

	/**
	 * SUBSCRIBE_CONTROL and UNSUBSCRIBE_CONTROL share one request type and serialiser. Only their
	 * ids, 10 and 11, tell them apart.
	 */
	public static final ServiceDefinition<SubscriptionRequest, Void> SUBSCRIBE_CONTROL = new ServiceDefinition10();

	public static final ServiceDefinition<SubscriptionRequest, Void> UNSUBSCRIBE_CONTROL = new ServiceDefinition11();

	public static final ServiceDefinition<QueueEventRequest, Void> QUEUE_EVENT_HANDLER = new ServiceDefinition13();

	public static final ServiceDefinition<CloseClientRequest, Void> CLOSE_CLIENT = new ServiceDefinition14();

	public static final ServiceDefinition<SetClientQueueConflationRequest, Void> SET_CLIENT_CONFLATION = new ServiceDefinition15();

	// Control registration

	public static final ServiceDefinition<ControlRegistrationRequestImpl, Void> SERVER_CONTROL_REGISTRATION = new ServiceDefinition18();

	public static final ServiceDefinition<ControlRegistrationParameters, Void> SERVER_CONTROL_DEREGISTRATION = new ServiceDefinition19();

	public static final ServiceDefinition<TopicControlRegistrationRequest, Void> TOPIC_CONTROL_REGISTRATION = new ServiceDefinition20();

	public static final ServiceDefinition<TopicControlRegistrationParameters, Void> TOPIC_CONTROL_DEREGISTRATION = new ServiceDefinition21();

	public static final ServiceDefinition<MissingTopicPropagationRequest, Boolean> MISSING_TOPIC_PROPAGATION = new ServiceDefinition49();

	public static final ServiceDefinition<MissingTopicRequest, Boolean> MISSING_TOPIC = new ServiceDefinition50();

	// Ping

	public static final ServiceDefinition<PingRequest, PingResponse> SYSTEM_PING = new ServiceDefinition55();

	/**
	 * Same request and response types as SYSTEM_PING, told apart only by ids 55 and 56.
	 */
	public static final ServiceDefinition<PingRequest, PingResponse> USER_PING = new ServiceDefinition56();

	// Security

	public static final ServiceDefinition<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration> GET_SYSTEM_AUTHENTICATION = new ServiceDefinition57();

	/**
	 * Takes a script and returns an ErrorReportList rather than failing on the first problem.
	 * UPDATE_SECURITY has the same shape.
	 */
	public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SYSTEM_AUTHENTICATION = new ServiceDefinition58();

	public static final ServiceDefinition<Void, SecurityControl.SecurityConfiguration> GET_SECURITY = new ServiceDefinition59();

	public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SECURITY = new ServiceDefinition60();

	/**
	 * Deprecated but still stored at id 63, so a lookup of that id still resolves.
	 */
	@Deprecated
	public static final ServiceDefinition<MessageReceiverControlRegistrationRequest, Void> MESSAGE_RECEIVER_CONTROL_REGISTRATION = new ServiceDefinition63();

	@Deprecated
	public static final ServiceDefinition<MessageReceiverControlRegistrationParameters, Void> MESSAGE_RECEIVER_CONTROL_DEREGISTRATION = new ServiceDefinition64();

	/**
	 * FILTER_SUBSCRIBE and FILTER_UNSUBSCRIBE share request and result types. They are told apart
	 * only by ids 65 and 66.
	 */
	public static final ServiceDefinition<SessionFilterAndTopicSelector, CountOrParserErrors> FILTER_SUBSCRIBE = new ServiceDefinition65();

	public static final ServiceDefinition<SessionFilterAndTopicSelector, CountOrParserErrors> FILTER_UNSUBSCRIBE = new ServiceDefinition66();

	public static final ServiceDefinition<GetSessionPropertiesRequest, GetSessionPropertiesResult> GET_SESSION_PROPERTIES = new ServiceDefinition67();

	public static final ServiceDefinition<SetTopicDetailsLevelRequest, Void> SET_TOPIC_DETAILS_LEVEL = new ServiceDefinition68();

	/**
	 * Deprecated but still stored at id 69. SESSION_PROPERTIES_REGISTRATION_2 takes the same
	 * request type under id 81.
	 */
	@Deprecated
	public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void> SESSION_PROPERTIES_REGISTRATION = new ServiceDefinition69();

	/**
	 * Same request type as id 69 but a separate id, so the two are distinct entries in the table.
	 */
	public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void> SESSION_PROPERTIES_REGISTRATION_2 = new ServiceDefinition81();

	public static final ServiceDefinition<RemoveTopicsRequest, Integer> TOPIC_REMOVAL = new ServiceDefinition83();

	public static final ServiceDefinition<RangeQueryRequest, RangeQueryResult> RANGE_QUERY = new ServiceDefinition84();

	public static final ServiceDefinition<MessagingSendRequest, MessagingResponse> MESSAGING_SEND = new ServiceDefinition85();

	public static final ServiceDefinition<MessagingClientSendRequest, MessagingResponse> MESSAGING_RECEIVER_SERVER = new ServiceDefinition86();

	// Index every definition by its service id
	static {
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
		BY_SERVICE_ID[63] = MESSAGE_RECEIVER_CONTROL_REGISTRATION;
		BY_SERVICE_ID[64] = MESSAGE_RECEIVER_CONTROL_DEREGISTRATION;
		BY_SERVICE_ID[65] = FILTER_SUBSCRIBE;
		BY_SERVICE_ID[66] = FILTER_UNSUBSCRIBE;
		BY_SERVICE_ID[67] = GET_SESSION_PROPERTIES;
		BY_SERVICE_ID[68] = SET_TOPIC_DETAILS_LEVEL;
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
		// These entries are out of numeric order but are still indexed by id. Only the index
		// matters, not the position in this block.
		BY_SERVICE_ID[42] = NOTIFY_UNSUBSCRIPTION;
		BY_SERVICE_ID[70] = SESSION_PROPERTIES_EVENT;
		BY_SERVICE_ID[82] = SESSION_PROPERTIES_EVENT_2;
		BY_SERVICE_ID[87] = NOTIFY_SUBSCRIPTION;
		BY_SERVICE_ID[92] = TOPIC_NOTIFICATION_EVENTS;
		BY_SERVICE_ID[93] = TOPIC_DESCENDANT_EVENTS;
		BY_SERVICE_ID[103] = FILTER_RESPONSE;
	}

	/**
	 * Holds only static definitions, so the class is never instantiated.
	 */
	private CommonServices() {
	}

	private static final class ServiceDefinition3 extends ServiceDefinitionImpl<String, Void> {

		ServiceDefinition3() {
			super(3, "SUBSCRIBE", null, "true");
		}

		@Override
		public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			// From protocol 19 on, every client type gets a request serialiser. Between 4 and 18
			// only non-Python clients get one. Below 4 nothing does, so null is returned. For
			// example, protocol 19 with PYTHON gives StringSerialiser, protocol 18 with PYTHON
			// gives null, and protocol 3 with any type gives null.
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
			// The version and client-type rule must match the request side. Otherwise a request
			// could be encoded with no way to encode its reply.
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

	private static final class ServiceDefinition4 extends ServiceDefinitionImpl<String, Void> {

		ServiceDefinition4() {
			super(4, "UNSUBSCRIBE", null, "true");
		}

		@Override
		public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			// Same rule as SUBSCRIBE: protocol 19 or later for any client type, 4 to 18 for
			// non-Python clients, and null otherwise.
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

	private static final class ServiceDefinition5 extends ServiceDefinitionImpl<ChangePrincipalRequest, Boolean> {

		ServiceDefinition5() {
			super(5, "CHANGE_PRINCIPAL", null, "true");
		}

		@Override
		public Serialiser<ChangePrincipalRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			// Unlike SUBSCRIBE and UNSUBSCRIBE, this has no protocol 19 branch. Python clients get
			// null at every protocol version, and other clients need protocol 4 or later.
			if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(ChangePrincipalRequestSerialiser.class);
			}
			else {
				return null;
			}
		}

		@Override
		public Serialiser<Boolean> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			if (protocol >= 4 && type != ClientType.PYTHON) {
				return serialisers.getInstance(BooleanSerialiser.class);
			}
			else {
				return null;
			}
		}

	}

	private static final class ServiceDefinition10 extends ServiceDefinitionImpl<SubscriptionRequest, Void> {

		ServiceDefinition10() {
			super(10, "SUBSCRIBE_CONTROL", null, "true");
		}

		@Override
		public Serialiser<SubscriptionRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			// Python clients are excluded at every protocol version. Other clients need protocol 4
			// or later.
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

	private static final class ServiceDefinition11 extends ServiceDefinitionImpl<SubscriptionRequest, Void> {

		ServiceDefinition11() {
			super(11, "UNSUBSCRIBE_CONTROL", null, "true");
		}

		@Override
		public Serialiser<SubscriptionRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int protocol) {
			// Same rule and serialiser as SUBSCRIBE_CONTROL. Only the id and name differ.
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
	 * This definition overrides neither serialiser method, so it uses whatever
	 * ServiceDefinitionImpl provides. It also passes null as the last constructor argument, where
	 * the other definitions shown pass "true".
	 */
	private static final class ServiceDefinition13 extends ServiceDefinitionImpl<QueueEventRequest, Void> {

		ServiceDefinition13() {
			super(13, "QUEUE_EVENT_HANDLER", null, null);
		}

	}

}
