package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol15FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol16FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol17FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol18FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol28FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol28FetchQuerySerialiser;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequestSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.Protocol26CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol27CreateUpdateStreamRequestSerialiser;

/*
 * Nested service definitions, each one choosing the request and response serialisers
 * for a service according to the client type and the protocol version.
 */
public final class CommonServices {

    /**
     * Session lock acquisition.
     */
    private static final class ServiceDefinition116 extends ServiceDefinitionImpl<
            SessionLockAcquisition,
            Boolean> {

        @Override
        public Serialiser<SessionLockAcquisition> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // The gates widen with the version. At 14 only JAVA and ANDROID are served; 15 adds
            // DOTNET, JAVASCRIPT_BROWSER and C; 16 serves all but Python; 25 serves every client
            // type. Every branch returns the same serialiser, and only the set of clients differs.
            // For example, Python at 24 gets null and at 25 gets the serialiser.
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
            // These conditions repeat those of requestSerialiserFor, so a client and version get
            // either both serialisers or neither. Keep the two methods in step to preserve that.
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
    };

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
            // Client types named in neither branch below drop through to the version 16 and 15
            // checks. So an unnamed non-Python client type at version 28 or above ends up with the
            // version 15 serialiser.
            if (version >= 28) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER) {
                    return serialisers.getInstance(Protocol28FetchQuerySerialiser.class);
                } else if (client == ClientType.IOS || client == ClientType.C || client == ClientType.PYTHON) {
                    // IOS, C and PYTHON keep the version 18 query format even at version 28 or
                    // later. The response method keeps the plain result serialiser for the same
                    // three client types, so query and result formats stay paired.
                    return serialisers.getInstance(Protocol18FetchQuerySerialiser.class);
                }
            } else {
                // From 18 up to 27 every client type, Python included, gets the version 18
                // serialiser. At 17 all but Python get the version 17 one. Python at 17 fails
                // every later check and gets null.
                if (version >= 18) {
                    return serialisers.getInstance(Protocol18FetchQuerySerialiser.class);
                } else if (version >= 17 && client != ClientType.PYTHON) {
                    return serialisers.getInstance(Protocol17FetchQuerySerialiser.class);
                }
            }
            // Reached only for versions 15 to 17 not served above, or for client types unnamed at
            // 28 and above. At 16, IOS is given the version 15 serialiser, not the version 16 one.
            if (version >= 16) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C) {
                    return serialisers.getInstance(Protocol16FetchQuerySerialiser.class);
                } else if (client == ClientType.IOS) {
                    return serialisers.getInstance(Protocol15FetchQuerySerialiser.class);
                }
            }
            // Serves version 15 for every client but Python, plus the IOS and unnamed clients left
            // over from above. Python below 18 always gets null here.
            if (version >= 15 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol15FetchQuerySerialiser.class);
            } else {
                return null;
            }
        }

        @Override
        public Serialiser<FetchQueryResult> responseSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // DOTNET, JAVA, ANDROID and JAVASCRIPT_BROWSER get the version 28 result serialiser,
            // matching the version 28 query serialiser chosen for them in requestSerialiserFor.
            // Client types named in neither branch leave this if and reach the final return null.
            if (version >= 28) {
                if (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER) {
                    return serialisers.getInstance(Protocol28FetchQueryResultSerialiser.class);
                } else if (client == ClientType.IOS || client == ClientType.C || client == ClientType.PYTHON) {
                    return serialisers.getInstance(FetchQueryResultSerialiser.class);
                }
            } else {
                // From 18 every client type gets the plain result serialiser. From 15 to 17 all
                // but Python do. Python below 18 therefore gets null, as it does for the query.
                if (version >= 18) {
                    return serialisers.getInstance(FetchQueryResultSerialiser.class);
                } else if (version >= 15 && client != ClientType.PYTHON) {
                    return serialisers.getInstance(FetchQueryResultSerialiser.class);
                }
            }
            return null;
        }
    };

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
            // The order matters: the Python exclusions at 27 and 26 must come before the version
            // 22 branch, which accepts every client type. As a result, Python at 27 or later gets
            // the base SetTopicRequestSerialiser, never the version 26 or 27 one.
            if (version >= 27 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27SetTopicRequestSerialiser.class);
            } else if (version >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26SetTopicRequestSerialiser.class);
            } else if (version >= 22) {
                // From 22 Python is served too. Between 16 and 21, Python gets null, as it does at
                // 15.
                return serialisers.getInstance(SetTopicRequestSerialiser.class);
            } else if (version >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(SetTopicRequestSerialiser.class);
            } else if (version >= 15 && (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C)) {
                // Version 15 leaves out IOS as well as Python.
                return serialisers.getInstance(SetTopicRequestSerialiser.class);
            } else {
                return null;
            }
        }

        @Override
        public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // Covers the same client and version set as requestSerialiserFor. The 26 and 27
            // request formats both pair with the same NullSerialiser.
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
    };

    /**
     * Registration of an authenticator.
     */
    private static final class ServiceDefinition119 extends ServiceDefinitionImpl<
            AuthenticatorRegistrationRequest,
            Void> {

        ServiceDefinition119() {
            super(119, "AUTHENTICATOR_REGISTRATION", null, "true");
        }

        @Override
        public Serialiser<AuthenticatorRegistrationRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // The version 16 block admits five client types, and the version 15 block only four,
            // leaving out JAVASCRIPT_BROWSER. Every client in the second block is also in the
            // first, so the second block only decides version 15. IOS and PYTHON get null at every
            // version. For example, JAVASCRIPT_BROWSER gets null at 15 and the serialiser at 16.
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
            // Same gates as the request, so a void response serialiser exists exactly where a
            // request serialiser does.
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
    };

    /**
     * Authenticator.
     */
    private static final class ServiceDefinition120 extends ServiceDefinitionImpl<
            AuthenticatorRequest,
            AuthenticatorResponse> {

        ServiceDefinition120() {
            super(120, "AUTHENTICATOR", null, null);
        }

        @Override
        public Serialiser<AuthenticatorRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType client, int version) {
            // Same gating as AUTHENTICATOR_REGISTRATION: five client types from 16, four from 15
            // without JAVASCRIPT_BROWSER, and never IOS or PYTHON.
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
            // Mirrors the request gates, so request and response serialisers are both present or
            // both null.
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
    };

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
            // Same gating as AUTHENTICATOR_REGISTRATION: JAVASCRIPT_BROWSER only from 16, and IOS
            // and PYTHON never.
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
            // Mirrors the request gates so that the pair stays consistent.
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
    };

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
            // As for SET_TOPIC, the Python exclusions must come before the branch that accepts
            // every client, which here is at 20 rather than 22. For example, Python at 20 or 21
            // gets the base serialiser here but null from SET_TOPIC.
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
            // Mirrors the request gates. The 26 and 27 request formats share one result
            // serialiser.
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
    };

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
            // Same gating as the authenticator services: five client types from 16, four from 15
            // without JAVASCRIPT_BROWSER, and never IOS or PYTHON.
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
            // Mirrors the request gates, so both serialisers are present or both null.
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
    };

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
            // Same gating as CHANGE_AUTHORISATION_ROLES, so JAVASCRIPT_BROWSER at 15 gets null.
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
            // Mirrors the request gates so that a parser-error count is only produced where the
            // request can be read.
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
    };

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
            // No branch here admits Python, so Python gets null at every version. The branches run
            // from newest to oldest and each returns. Putting the version 16 branch first would
            // give a non-Python client at 27 the base format.
            if (version >= 27 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol27CreateUpdateStreamRequestSerialiser.class);
            }
            if (version >= 26 && client != ClientType.PYTHON) {
                return serialisers.getInstance(Protocol26CreateUpdateStreamRequestSerialiser.class);
            }
            if (version >= 16 && client != ClientType.PYTHON) {
                return serialisers.getInstance(CreateUpdateStreamRequestSerialiser.class);
            }
            // Version 15 leaves out IOS as well as Python.
            if (version >= 15 && (client == ClientType.DOTNET || client == ClientType.JAVA || client == ClientType.ANDROID || client == ClientType.JAVASCRIPT_BROWSER || client == ClientType.C)) {
                return serialisers.getInstance(CreateUpdateStreamRequestSerialiser.class);
            }
            return null;
        }
    }
}
