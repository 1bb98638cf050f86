package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEvent;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicEventSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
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
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuerySerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.servers.CheckRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.Protocol18ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.Protocol25ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableSerialiser;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchList;
import com.dortaria.diffusion.sessiontrees.SessionTreeBranchListSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.GetTopicViewResultSerialiser;

/**
 * Service definitions, each nested class choosing its request and response serialisers from the
 * client type and protocol version. A definition returns null for any combination it does not
 * serve, and the gates differ per service, so each class states its own.
 */
public final class CommonServices {

    /**
     * This service is used to set the filter used for queue conflation in the
     * client.
     */
    private static final class ServiceDefinition163 extends ServiceDefinitionImpl<
            SetClientQueueConflationFilterRequest, CountOrParserErrors> {

        @Override
        public Serialiser<SetClientQueueConflationFilterRequest> requestSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            // From protocol 18 for every type but Python; the response side uses the same gate, so
            // a combination has either both serialisers or neither.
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
        /**
         * The id passed here matches the number in the class name, as in every constructor in this
         * class.
         */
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
            // The request carries no data, hence NullSerialiser. It is offered from protocol 18
            // for all but Python, while the response format also varies with the protocol.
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
            // Newest protocol is tested first because each lower bound also matches every higher
            // protocol; with the >= 18 test first, protocol 25 clients would get the protocol 18
            // format. For example, protocol 24 gets the protocol 23 serialiser, 22 gets the
            // protocol 18 one, and 17 or a Python client gets null.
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

            // Reached for a Python client at any protocol and for any client below protocol 18.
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
            // The request is a single string; from protocol 18 for every type but Python, the same
            // gate as the response.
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
            // Both branches return the same serialiser, so together they mean protocol 24 or later
            // for any type, or 19 to 23 for any type but Python. For example, a Python client gets
            // null at protocol 23 and the serialiser at 24, while a Java client gets it at both.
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
            // Same gates as requestSerialiserFor, so a Python client at protocol 19 to 23 has
            // neither serialiser.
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
            // Browser clients are served from protocol 21, Java and Android from 20. A type not
            // matched at 21 falls through to the protocol 20 switch and then to null; for example
            // a browser client at protocol 20 gets null, and a Python client gets null at any
            // protocol. A Java client at 21 returns from the first switch and never reaches the
            // second.
            if (protocol >= 21) {
                // Switching on a null type throws NullPointerException, unlike the != PYTHON tests
                // in other definitions, which let a null type through.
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
            // Same gates as requestSerialiserFor, so every type and protocol that gets a query
            // serialiser also gets a result serialiser.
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
            // Unlike GATEWAY_REQUEST, browser clients are included here, for both request and
            // response.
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
            // Clients at protocol 24 or later get the protocol 24 response format, those at 21 to
            // 23 the older one, while the request format does not change at 24. This test must
            // stay ahead of the >= 21 one, which would otherwise catch protocol 24 clients first
            // and give them the older format.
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
            // Only Java and Android clients are served; a browser client gets null here although
            // GATEWAY_CLIENT_REQUEST accepts it.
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
            // As for GATEWAY_CLIENT_REQUEST, protocol 24 and later take the protocol 24 format, so
            // this test must precede the >= 21 test that would also match them.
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
            // The request carries the gateway client key from protocol 21 for Java, Android and
            // browser clients; the response carries nothing, hence NullSerialiser.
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
            // Same gates as requestSerialiserFor.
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
            // Same key serialiser and gates as REGISTER_GATEWAY_CLIENT; only the service id and
            // name differ.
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
            // The request carries no data, hence NullSerialiser; gated the same way as the client
            // list response.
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
            // There is no type check, so from protocol 22 every client type is served, Python
            // included; the same holds for the two services that follow.
            if (protocol >= 22) {
                return serialisers.getInstance(BranchMappingTableSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(
                SerialisationContext serialisers, ClientType type, int protocol) {
            // Nothing is returned, hence NullSerialiser, under the same protocol 22 gate as the
            // request.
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
            // The request carries no data, hence NullSerialiser.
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
            // The request is a single string; the response reuses the serialiser that
            // PUT_BRANCH_MAPPING_TABLE uses for its request.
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
            // Only Java and Android clients from protocol 23; any other type gets null, as does
            // every client at 22 or below.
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
            // Java and Android only, from protocol 23, the same gate as the response below.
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
            // Same request type and serialiser as GATEWAY_REGISTRATION, but the response carries
            // nothing, hence NullSerialiser below.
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
            // From protocol 24 for every type but Python; the request is a single string.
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
            // Java and Android only, from protocol 24, later than the other gateway services here,
            // which start at 21 or 23.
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
            // Same gates as requestSerialiserFor, so other types and earlier protocols get null
            // for both.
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
}
