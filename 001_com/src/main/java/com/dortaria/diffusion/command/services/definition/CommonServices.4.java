package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullIntegerSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelectorSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelectionSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequestSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;

// Service definitions, each choosing request and response serialisers by
// protocol version and client type.
public final class CommonServices {

    /**
     * Protocol 4 and up, every client type but PYTHON. Request and response share this gate, so a
     * pairing gets both serialisers or neither.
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
            if (protocol >= 4 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
            }
            else {
                // null means this service has no request serialiser for the given client type and
                // protocol.
                return null;
            }
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType clientType, int protocol) {
            if (protocol >= 4 && clientType != ClientType.PYTHON) {
                // The reply type is Void, so NullSerialiser is used; the gate must stay the same
                // as the request side.
                return serialisers.getInstance(NullSerialiser.class);
            }
            else {
                return null;
            }
        }
    }
    
    /**
     * Deregistration counterpart of ServiceDefinition63, taking the parameters type rather than
     * the full request, under the same gate of protocol 4 and up, all but PYTHON.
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
     * Uses the same request and reply serialisers and the same gate as ServiceDefinition66:
     * protocol 4 and up, all but PYTHON. Replies go through CountOrParserErrorsSerialiser2.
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
                return serialisers.getInstance(CountOrParserErrorsSerialiser2.class);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Same serialisers and gate as ServiceDefinition65; only the id and name differ.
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
            // From 18 every client type except PYTHON is served, and below that only the five
            // listed in the switch. PYTHON gets null at every protocol because both branches leave
            // it out. Example: IOS gets null at 17 and the serialiser at 18.
            if (protocol >= 18 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(GetSessionPropertiesRequestSerialiser.class);
            }
            else if ((protocol >= 4)) {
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
            // Same gates as the request side, so each client type and protocol gets both
            // serialisers or neither; change the two together.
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
     * SET_TOPIC_DETAILS_LEVEL is served from protocol 4 only to DOTNET, JAVA, C and ANDROID.
     * JAVASCRIPT_BROWSER, which the neighbouring services include, is left out, and no higher
     * protocol widens the list.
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
            // The client list must match the request side so a pairing gets both serialisers or
            // neither.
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
     * From protocol 4 only DOTNET, JAVA, JAVASCRIPT_BROWSER, C and ANDROID are served, and no
     * higher protocol adds client types; ServiceDefinition81 covers the wider set.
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
     * Second SESSION_PROPERTIES_REGISTRATION service with the same request type as
     * ServiceDefinition69. Unlike 69, it widens to every client type but PYTHON from protocol 18.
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
            // Checked before the switch so that from 18 client types outside the five listed, such
            // as IOS, are served too. PYTHON is never served.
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
            // Gates match the request side so a pairing gets both serialisers or neither.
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
     * TOPIC_REMOVAL sends one request encoding at every served protocol, but its Integer reply
     * changes encoding with protocol and client type.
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
            // From 20 the request serialiser goes to every client type, PYTHON included, while 4
            // to 19 covers all but PYTHON. Both branches return the same serialiser, so only the
            // set of client types changes at 20.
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
            // Tiers are checked from the highest protocol down and the first match wins, so a new
            // tier must go above the ones it overrides. From 21 every client type gets
            // IntegerSerialiser, at 20 the choice depends on client type, and below 20
            // NullIntegerSerialiser is used.
            if (protocol >= 21) {
                return serialisers.getInstance(IntegerSerialiser.class);
            }
            else if (protocol >= 20) {
                // At protocol 20 only, the reply encoding splits by client: IOS, C, DOTNET and
                // JAVASCRIPT_BROWSER keep NullIntegerSerialiser while JAVA, ANDROID and PYTHON
                // take IntegerSerialiser. Example: JAVA gets NullIntegerSerialiser at 19 and
                // IntegerSerialiser at 20, and a client type not listed gets null at 20 but
                // IntegerSerialiser at 21.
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
                // Protocols 4 to 19 leave out PYTHON, so PYTHON has no reply serialiser below 20.
                return serialisers.getInstance(NullIntegerSerialiser.class);
            }
            else {
                return null;
            }
        }
    }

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
            // From 24 PYTHON is served as well, and 12 to 23 covers all but PYTHON. Both branches
            // return the same serialiser.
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
            // Mirrors the request gates: 24 and up serves every client type, 12 to 23 all but
            // PYTHON.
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
            // From 19 every client type is served, PYTHON included, and 12 to 18 covers all but
            // PYTHON. Both branches return the same serialiser.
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
            // Same gates as the request side, so a pairing gets both serialisers or neither.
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
     * Same protocol gates as ServiceDefinition85 (19 for all, 12 to 18 all but PYTHON), with a
     * different request type and the same MessagingResponse reply.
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
     * Same gates and reply serialiser as ServiceDefinition85 and 86; only the request type
     * differs.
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
     * The request is just a ConversationId, sent from protocol 12 up by every client type but
     * PYTHON.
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
     * Shares its request type and gate, protocol 12 and up with all but PYTHON, with
     * ServiceDefinition95.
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
     * Same serialisers and gate as ServiceDefinition94; only the id and name differ.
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
     * Takes the same request type as ServiceDefinition63 under id 97, with a floor of protocol 12
     * rather than 4.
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
            // Four tiers, checked from the highest protocol down: 19 and up serves every client
            // type, 15 to 18 all but PYTHON, 13 and 14 a fixed list, and 12 a shorter list. Every
            // tier returns the same serialiser, so only the set of client types changes.
            if (protocol >= 19) {
                return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
            }
            else if (protocol >= 15 && clientType != ClientType.PYTHON) {
                return serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class);
            }
            else if (protocol >= 13) {
                // At 13 and 14 DOTNET joins the protocol 12 list, while C and PYTHON still get
                // null. Example: DOTNET gets null at 12 and the serialiser at 13, and C gets it
                // only from 15.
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
                // At 12 only JAVA, ANDROID, JAVASCRIPT_BROWSER and IOS are served.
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

    }
}
