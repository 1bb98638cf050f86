package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellationSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullCountOrParserSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;

/**
 * Holds private nested service definitions, each of which picks the request and response
 * serialisers to use for a given client type and protocol version.
 */
public final class CommonServices {

    /**
     * Tiers are tested from the highest version down and the first match wins, so each lower tier
     * only sees clients the tiers above turned away.
     */
    private static final class ServiceDefinition97
        extends ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {

    @Override
    public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // From version 19 every client type, Python included, gets the null serialiser. At 15 to
        // 18 Python is excluded and drops to the switches below, which do not list it, so Python
        // below 19 gets null.
        if (syncClientVersion >= 19) {
            return serialisers.getInstance(NullSerialiser.class);
        } else if (syncClientVersion >= 15 && type != ClientType.PYTHON) {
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
            // The empty default lets unlisted types fall through to the next lower version tier
            // instead of returning.
            default:
            }
        }
        // DOTNET is absent at this tier, so a DOTNET client at version 12 gets null while one at
        // 13 is served.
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
        // This is reached for any version below 12, or for a type that no tier admits. Null means
        // this service has no response serialiser for that client.
        return null;
    }
}

/**
 * No tier here is open to Python, so a Python client gets null at every version for both request
 * and response.
 */
private static final class ServiceDefinition98
        extends ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {
    ServiceDefinition98() {
        super(98, "MESSAGING_RECEIVER_CONTROL_DEREGISTRATION", null, null);
    }

    @Override
    public Serialiser<MessageReceiverControlRegistrationParameters> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // Version 14 and above admits every non-Python type. Version 13 adds DOTNET to the set
        // accepted at 12.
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

    /**
     * These tiers match the request side exactly. Changing one without the other would leave a
     * client with a request serialiser but a null response serialiser.
     */
    @Override
    public Serialiser<Void> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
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
 * Versions 12 to 23 serve every type but Python, and from 24 Python is served too. Request and
 * response use the same tiers.
 */
private static final class ServiceDefinition99
        extends ServiceDefinitionImpl<TimeSeriesAppendRequest, TimeSeries.EventMetadata> {
    ServiceDefinition99() {
        super(99, "TIME_SERIES_APPEND", null, "true");
    }

    @Override
    public Serialiser<TimeSeriesAppendRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // Both branches return the same serialiser and differ only in whether Python is admitted.
        // For example, Python at version 20 gets null, and at 24 it gets the append serialiser.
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
            return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
        } else if (syncClientVersion >= 12 && type != ClientType.PYTHON) {
            return serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class);
        }
        return null;
    }
}

/**
 * The tiers are the same as service 99: every non-Python type from 12, and Python from 24.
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
 * Version 12 serves only JAVA, ANDROID and JAVASCRIPT_BROWSER. DOTNET and IOS join at 13, other
 * non-Python types at 15, and Python at 19. Request and response share these tiers.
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
        // Every supported tier uses CountOrParserErrorsSerialiser2. Service 106, by contrast,
        // switches between CountOrParserErrorsSerialiser and NullCountOrParserSerialiser.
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
 * No tier here admits Python. Admission widens as version rises: JAVA and ANDROID from 12, DOTNET
 * and JAVASCRIPT_BROWSER from 13, C from 16, and every other non-Python type, such as IOS, from
 * 18.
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
        // These tiers match the request side, so a client gets both serialisers or neither.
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
 * This has the same shape as 105 but without the C tier. A C client at 16 or 17 falls to the
 * version 13 switch, is not listed there, and gets null until 18.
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
        // The response serialiser changes with version. From 18 it is
        // CountOrParserErrorsSerialiser, while at 12 to 17 the listed types get
        // NullCountOrParserSerialiser. The request side uses one serialiser across all tiers.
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

private static final class ServiceDefinition112
        extends ServiceDefinitionImpl<TopicAddRequest, TopicControl.AddTopicResult> {
    ServiceDefinition112() {
        super(112, "TOPIC_ADD", null, "true");
    }

    @Override
    public Serialiser<TopicAddRequest> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // From 20, Python gets Protocol14 too. At 16 to 19, every non-Python type gets it.
        if (syncClientVersion >= 20) {
            return serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class);
        } else if (syncClientVersion >= 16 && type != ClientType.PYTHON) {
            return serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class);
        }
        // At 14 and 15, JAVASCRIPT_BROWSER still gets the Protocol12 format while the listed types
        // get Protocol14. Unlisted non-Python types fall to the check below and also get
        // Protocol12. This switch must stay above the version 13 check, which would otherwise give
        // every type the older format.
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
        // Version 13 gives every non-Python type the Protocol12 format, regardless of the switch
        // above.
        if (syncClientVersion >= 13 && type != ClientType.PYTHON) {
            return serialisers.getInstance(Protocol12TopicAddRequestSerialiser.class);
        }
        return null;
    }

    @Override
    public Serialiser<TopicControl.AddTopicResult> responseSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // The response serialiser does not follow the request format. It is the same from 13
        // upward, and Python is admitted from 20. For example, a JAVASCRIPT_BROWSER client at 14
        // sends Protocol12 requests but reads AddTopicResultSerialiser responses.
        if (syncClientVersion >= 20) {
            return serialisers.getInstance(AddTopicResultSerialiser.class);
        } else if (syncClientVersion >= 13 && type != ClientType.PYTHON) {
            return serialisers.getInstance(AddTopicResultSerialiser.class);
        }
        return null;
    }
}

/**
 * Both methods share these tiers: JAVA and ANDROID from 14, DOTNET, JAVASCRIPT_BROWSER and C from
 * 15, other non-Python types from 16, and Python from 25. An IOS client at 15 gets null.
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
        // Only JAVA and ANDROID are served at version 14.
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
 * There is no catch-all branch here, so only listed types are served. JAVASCRIPT_BROWSER and C get
 * null at every version, even though service 114 serves them from 15. DOTNET is admitted at 15,
 * IOS at 16 and Python at 25.
 */
private static final class ServiceDefinition115 extends ServiceDefinitionImpl<SessionLockRequestCancellation, Void> {
    ServiceDefinition115() {
        super(115, "CANCEL_ACQUIRE_SESSION_LOCK", null, "true");
    }

    @Override
    public Serialiser<SessionLockRequestCancellation> requestSerialiserFor(SerialisationContext serialisers, ClientType type, int syncClientVersion) {
        // Python is served only from 25, and only through this explicit case.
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
        // These tiers match the request side, so a type admitted for one method is admitted for
        // the other at the same version.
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
 * This class overrides neither method, so serialiser selection comes entirely from
 * ServiceDefinitionImpl. Its fourth constructor argument is "false", where the other lock services
 * pass "true".
 */
private static final class ServiceDefinition116 extends ServiceDefinitionImpl<SessionLockAcquisition, Boolean> {
    ServiceDefinition116() {
        super(116, "RELEASE_SESSION_LOCK", null, "false");
    }
}
}
