package com.dortaria.diffusion.command.services.definition;

import static com.dortaria.diffusion.api.internal.connection.ClientType.PYTHON;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequestSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.commands.log.Protocol15LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.Protocol18LogEntriesResponseSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol26CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol26UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol27CreateUpdateStreamAndSetRequestSerialiser;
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
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecificationSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;

/**
 * Service definitions sharing one pattern: each nested class fixes a numeric service id and name
 * and picks request and response serialisers by client type and protocol version. A null return
 * means no serialiser is offered for that combination.
 */
public final class CommonServices {

    //Serialiser factories.

    private final static class ServiceDefinition139 extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition139() {
            // Overrides neither serialiser method, so selection for this service is whatever
            // ServiceDefinitionImpl provides.
            super(139, "REMOVE_TOPIC_VIEW", null, "true");
        }
    }

    private final static class ServiceDefinition138 extends ServiceDefinitionImpl<NamedTopicViewSpecification, CreateTopicViewResult> {
        ServiceDefinition138() {
            super(138, "CREATE_TOPIC_VIEW", null, "true");
        }

        @Override
        public Serialiser<NamedTopicViewSpecification> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int version) {
            // From 16 every client type except Python is served. Below 16 no type is.
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(NamedTopicViewSpecificationSerialiser.class);
            }
            return null;
        }

        @Override
        public Serialiser<CreateTopicViewResult> responseSerialiserFor(SerialisationContext serialisers,
                ClientType type, int version) {
            // Uses the same client and version rule as the request, so both directions are
            // available together or not at all.
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(CreateTopicViewResultSerialiser.class);
            }
            return null;
        }
    }

    /**
     * Lists session metric collectors. Its request carries no value, hence the NullSerialiser on
     * the request side.
     */
    private final static class ServiceDefinition137 extends ServiceDefinitionImpl<Void, SessionMetricCollectorList> {
        ServiceDefinition137() {
            super(137, "LIST_SESSION_METRIC_COLLECTORS", null, null);
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int version) {
            // From 22 every client type, Python included, gets the serialiser. From 16 to 21 only
            // the three listed types do, and below 16 none does.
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
            // There are three bands. From 24 every type gets the current list serialiser. At 22
            // and 23 every type gets the Protocol16 one. From 16 to 21 only Java, Android and
            // browser JavaScript get the Protocol16 one. The 24 test must stay first, since those
            // versions also pass the 22 test.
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

    /**
     * Removes a session metric collector by name, using the same client and version bands as the
     * collector list request.
     */
    private final static class ServiceDefinition136 extends ServiceDefinitionImpl<String, Void> {
        ServiceDefinition136() {
            super(136, "REMOVE_SESSION_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<String> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int version) {
            // Same client and version bands as the collector list request: all types from 22, the
            // three listed types from 16 to 21.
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

    /**
     * Puts a session metric collector and answers with an ErrorReportList. The request and
     * response change format at different versions (24 and 22).
     */
    private final static class ServiceDefinition135
            extends ServiceDefinitionImpl<Metrics.SessionMetricCollector, ErrorReportList> {
        ServiceDefinition135() {
            super(135, "PUT_SESSION_METRIC_COLLECTOR", null, "true");
        }

        @Override
        public Serialiser<Metrics.SessionMetricCollector> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type, int version) {
            // Same banding as the collector list response: full serialiser from 24, Protocol16
            // form for all types at 22 and 23, and Protocol16 form for the three listed types from
            // 16 to 21.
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
            // The same serialiser is used from 16 upward. Version 22 only widens which client
            // types receive it, from the three listed to all.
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

    /**
     * Only the response serialiser is chosen here. The request side is left to
     * ServiceDefinitionImpl.
     */
    private final static class ServiceDefinition125
            extends ServiceDefinitionImpl<CreateUpdateStreamRequest, CreateUpdateStreamResponse> {

        @Override
        public Serialiser<CreateUpdateStreamResponse> responseSerialiserFor(SerialisationContext serialisers,
                ClientType type,
                int version) {
            // The response format changes at 19. Versions 16 to 18, and the five listed types at
            // 15, keep the Protocol15 serialiser.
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

    /**
     * The request format changes at 26 and 27, while the response shares the update stream
     * response bands at 16 and 19.
     */
    private final static class ServiceDefinition126
            extends ServiceDefinitionImpl<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> {
        ServiceDefinition126() {
            super(126, "CREATE_UPDATE_STREAM_AND_SET", null, "true");
        }

        @Override
        public Serialiser<CreateUpdateStreamAndSetRequest> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type,
                int version) {
            // Checks run from newest protocol to oldest because each test is only a lower bound.
            // Version 27 also passes the 26 and 16 tests, so moving an older branch above a newer
            // one would hide the newer serialiser. Python is excluded from every guarded branch,
            // and the version 15 switch does not list it, so a Python client gets null at any
            // version.
            if (version >= 27 && type != PYTHON) {
                return serialisers.getInstance(Protocol27CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            if (version >= 26 && type != PYTHON) {
                return serialisers.getInstance(Protocol26CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            if (version >= 16 && type != PYTHON) {
                return serialisers.getInstance(CreateUpdateStreamAndSetRequestSerialiser.class);
            }
            // At protocol 15 only the five listed client types get a serialiser, while from 16
            // every type except Python does. For example, version 20 with PYTHON fails all three
            // guarded tests, matches no case here and returns null.
            if (version >= 15) {
                // A switch on a null type throws NullPointerException, but the != PYTHON tests
                // above accept null. So a null type throws only at exactly version 15; from 16 it
                // gets a serialiser, and below 15 it gets null.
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
            // The response bands (19, 16, 15) are independent of the request bands (27, 26, 16,
            // 15). A version 26 client sends with the Protocol26 request serialiser but is
            // answered with the Protocol19 response serialiser.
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
            // One serialiser covers every supported version. The two branches differ only in which
            // client types qualify: all but Python from 16, and just the five listed at 15.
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
            // Mirrors the request rule, so a client that can send this request also gets a
            // response serialiser.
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

    /**
     * Sets a topic value through an update stream. It has no response value, so both sides follow
     * one client and version rule.
     */
    private final static class ServiceDefinition128 extends ServiceDefinitionImpl<UpdateStreamRequest, Void> {
        ServiceDefinition128() {
            super(128, "STREAM_SET_TOPIC", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type,
                int version) {
            // Same serialiser at 15 and 16 onward. Only the set of accepted client types widens at
            // 16.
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
            // Same client and version rule as the stream set topic service, using the same request
            // serialiser.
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

    /**
     * Request and response bands differ: the request changes at 26 and 27, the response at 19.
     */
    private final static class ServiceDefinition130
            extends ServiceDefinitionImpl<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> {
        ServiceDefinition130() {
            super(130, "STREAM_ADD_TOPIC", null, "true");
        }

        @Override
        public Serialiser<UpdateStreamAddTopicRequest> requestSerialiserFor(SerialisationContext serialisers,
                ClientType type,
                int version) {
            // Same ordering rule as the update stream and set request: 27 before 26 before 16,
            // since each test is a lower bound and Python never matches.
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
            // The response format changes at 19, independently of the request changes at 26 and
            // 27.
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
            // The newest protocol must be tested first. A version 27 client also satisfies the 26
            // and 16 tests, which would select an older format.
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
            // Shares its response bands with the stream add topic service: Protocol19 form from
            // 19, Protocol15 form for 16 to 18 and for the five listed types at 15.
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

    /**
     * Log entry fetching is limited to three client types at every protocol version.
     */
    private static final class ServiceDefinition132 extends ServiceDefinitionImpl<LogEntriesRequest, LogEntriesResponse> {
        ServiceDefinition132() {
            super(132, "FETCH_LOG_ENTRIES", null, null);
        }

        @Override
        public Serialiser<LogEntriesRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type,
                int version) {
            // Only Java, Android and browser JavaScript clients are served, from protocol 15 on.
            // Every other type, Python included, gets null.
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
            // From 18 the Protocol18 response serialiser is used, and 15 to 17 fall back to the
            // Protocol15 one. This block must precede the 15 block because those clients also pass
            // that test. An unlisted type falls through to the 15 switch, which lists the same
            // types, so it still gets null.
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
}
