package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.commands.security.Protocol14PathPermissionsSetSerialiser;
import com.dortaria.diffusion.command.commands.security.Protocol22PathPermissionsSetSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.Protocol18CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol18RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol23CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol23RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol25CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.Protocol25RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsSerialiser;
import com.dortaria.diffusion.statistics.Protocol16MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol21MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.ServerMetricsSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol24TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol16TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.Protocol24TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol26ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.Protocol27ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResultSerialiser;

/**
 * Service definitions shared across client types. Each nested class picks the request and response
 * serialiser for a given client type and protocol version, and returns null when that pair has no
 * encoding for the service.
 */
public final class CommonServices {

    private static final class ServiceDefinition139 extends ServiceDefinitionImpl<String, Void> {

        /**
         * Returns null for PYTHON clients and for any protocol below 16. Every other client type
         * gets a string request from protocol 16 onwards.
         */
        @Override
        public Serialiser<String> requestSerialiserFor(
            SerialisationContext serialisers,
            ClientType type,
            int protocol) {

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

    private static final class ServiceDefinition141 extends ServiceDefinitionImpl<Void, ListTopicViewsResult> {

        /* package */ ServiceDefinition141() {
            super(141, "LIST_TOPIC_VIEWS", null, null);
        }

        @Override
        public Serialiser<Void> requestSerialiserFor(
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

            // Unlike the `type != PYTHON` tests elsewhere, this switch throws NullPointerException
            // on a null type. Client types not listed here, including PYTHON, fall through to
            // null.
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

            // Thresholds are tested from highest to lowest so that a newer client matches its
            // newest format first. Reversing the order would hand protocol 22+ clients the
            // protocol 14 encoding.
            if (protocol >= 22) {
                switch (type) {
                    case ANDROID:
                    case IOS:
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                        return serialisers.getInstance(Protocol22PathPermissionsSetSerialiser.class);
                    // C clients keep the protocol 14 encoding even at protocol 22 or later.
                    case C:
                        return serialisers.getInstance(Protocol14PathPermissionsSetSerialiser.class);
                    default:
                        break;
                }
            }
            // At protocol 22+, any type not matched above other than PYTHON also ends up here and
            // gets the protocol 14 encoding. PYTHON gets null at every protocol.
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

            // Protocol 21+ uses the newer request encoding, and 16–20 the older one. Both are
            // limited to ANDROID, JAVA and JAVASCRIPT_BROWSER. The response serialiser below stays
            // the same across all these versions.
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

            // The encoding depends only on the protocol from 22 upward. For example, 25 or more
            // gives TopicMetricCollectorSerialiser, 24 gives the protocol 24 form, and 22–23 give
            // the protocol 16 form. These checks must stay in descending order, or a higher
            // protocol would stop at a lower threshold.
            if (protocol >= 25) {
                return serialisers.getInstance(TopicMetricCollectorSerialiser.class);
            }
            if (protocol >= 24) {
                return serialisers.getInstance(Protocol24TopicMetricCollectorSerialiser.class);
            }
            // From protocol 22 every client type is accepted, PYTHON included. Below 22, only the
            // three types in the switch are.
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

            // From protocol 22 the empty response is served to every client type. Below that it is
            // limited to the three types in the switch.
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

            // From protocol 22 any client type may send the collector name. At protocols 16–21
            // only ANDROID, JAVA and JAVASCRIPT_BROWSER may.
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

            // The request carries no payload. It is open to all client types from protocol 22, and
            // to the three listed types from 16.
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

            // The list response follows the same version steps as the collector request in
            // PUT_TOPIC_METRIC_COLLECTOR. That is, 25+ gives the current form, 24 gives the
            // protocol 24 form, and 16–23 give the protocol 16 form. A client therefore reads back
            // collectors in the same encoding it used to put them.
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

            // There is no encoding below protocol 17, so older clients get null. Protocols 17–19
            // use the protocol 17 form, and 20 and above use the protocol 20 form, for ANDROID,
            // JAVA and JAVASCRIPT_BROWSER only.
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

            // The response steps mirror the request steps above at 17 and 20, so both directions
            // of one fetch share a version.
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

            // The newest threshold has to be tested first. For example, protocol 26 skips the 27
            // check and takes the protocol 26 form, while protocol 20 falls through to the base
            // form used from 17. PYTHON falls through every check and gets null.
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

            // The Integer response keeps one encoding for all protocols from 17, even though the
            // request format changes at 26 and 27.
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

            // Request encodings step at 18, 23 and 25. For example, protocol 24 uses the protocol
            // 23 form. The response below steps at the same thresholds, so a request and its
            // result always share a version.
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

            // The server is identified by a string from protocol 18, for every client type except
            // PYTHON.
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

            // Only ANDROID, JAVA and JAVASCRIPT_BROWSER can send the raw bytes, and only from
            // protocol 18. Every other type gets null.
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

            // From protocol 18, every client type except PYTHON sends the filter as a string. The
            // reply uses CountOrParserErrors in the same range.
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

    /**
     * Overrides neither serialiser method, so selection for this service comes entirely from
     * ServiceDefinitionImpl.
     */
    private static final class ServiceDefinition163 extends ServiceDefinitionImpl<SetClientQueueConflationFilterRequest, CountOrParserErrors> {
        /* package */ ServiceDefinition163() {
            super(163, "SET_CLIENT_CONFLATION_FILTER", null, "true");
        }
    }

}
