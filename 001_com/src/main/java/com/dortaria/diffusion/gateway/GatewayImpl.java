/*
 * Sends gateway validation, registration and save-configuration commands through three services
 * obtained from the session's service locator. Every command carries a client key built from the
 * session's proposed "$GatewayType" and "$GatewayId" properties. Registration has two phases: the
 * registry is checked first, then the command is sent, and the returned Registration or
 * ServiceRegistration writes the stream into the registry only when its complete method is called.
 * saveConfiguration works only after that step, and closing the session deregisters everything in
 * the registry.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.ClosedSessionListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.java7.Functions;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * The implementation of {@link Gateway}.
 *
 */
@ThreadSafe
public final class GatewayImpl extends AbstractFeature implements Gateway {

    /**
     * Sent with every command; a property missing from the proposed properties makes that
     * component whatever Map.get returned for it, null.
     */
    private final GatewayClientKey theClientKey;
    /**
     * Read by saveConfiguration, checked before each registration, and written only by the
     * complete methods of the registration objects and by deregister when the session closes.
     */
    private final GatewayRegistry theRegistry;
    private final ServiceReference<GatewayValidationRequest, GatewayValidationResponse>
        theValidationService;
    private final ServiceReference<GatewayClient, GatewayRegistrationResponse> theRegistrationService;
    private final ServiceReference<GatewayClient, Void> theSaveConfigurationService;

    public GatewayImpl(Session client, InternalSession session, GatewayRegistry registry) {
        super(client, session);
        theRegistry = registry;
        final ServiceLocator serviceLocator = session.getServiceLocator();
        theValidationService = serviceLocator.obtainService(CommonServices.GATEWAY_VALIDATION);
        theRegistrationService = serviceLocator.obtainService(CommonServices.GATEWAY_REGISTRATION);
        theSaveConfigurationService = serviceLocator.obtainService(CommonServices.GATEWAY_SAVE_CONFIGURATION);
        final Map<String, String> properties = session.getProposedSessionProperties();
        theClientKey = new GatewayClientKey(properties.get("$GatewayType"), properties.get("$GatewayId"));
        // Deregistering on close releases the registered streams, so the registry does not go on
        // reporting the gateway as registered after its session has gone.
        session.addListener(new ClosedSessionListener() {
            @Override
            public void onClosed() {
                theRegistry.deregister();
            }
        });
    }

    @Override
    public CompletableFuture<GatewayValidationResponse> validate(ConfigurationMode mode, byte[] hash) {
        // Mode and hash are null-checked before the command is built, so a null throws at once
        // instead of failing the future; thenApply(identity) only adapts the future's type.
        return theValidationService
            .sendCommand(new GatewayValidationRequest(theClientKey,
                Objects.requireNonNull(mode, "configurationMode is null"),
                Objects.requireNonNull(hash, "hash is null")))
            .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<Registration> register(RequestStream requestStream) {
        // Empty strings rather than null are passed, because the full overload rejects a null
        // schema or configuration.
        return register(requestStream, "", "");
    }

    @Override
    public CompletableFuture<Registration> register(RequestStream requestStream, String schema, String config) {
        // Checked before the round trip, so an already-registered gateway or a
        // ServiceRequestStream fails at once; nothing is recorded until RegistrationImpl.complete
        // runs.
        theRegistry.validateRegister(requestStream);
        // A response without client detail makes the RegistrationImpl constructor throw
        // GatewayRegistrationException, which completes the returned future exceptionally.
        return theRegistrationService
            .sendCommand(new GatewayClient(theClientKey, Objects.requireNonNull(schema, "schema is null"),
                Objects.requireNonNull(config, "configuration is null")))
            .thenApply(r -> new RegistrationImpl(requestStream, r));
    }

    @Override
    public CompletableFuture<ServiceRegistration> register(
            ServiceRequestStream requestStream, List<ServiceType> serviceTypes) {
        return register(requestStream, serviceTypes, "", "");
    }

    @Override
    public CompletableFuture<ServiceRegistration> register(
            ServiceRequestStream requestStream,
            List<ServiceType> serviceTypes,
            String schema, String config) {
        // Here only the stream and the service types are checked, meaning not yet registered,
        // non-empty and with no duplicate names; the services themselves are first checked when
        // complete is called.
        theRegistry.validateRegister(requestStream, serviceTypes);
        return theRegistrationService
            .sendCommand(new GatewayClient(theClientKey, Objects.requireNonNull(schema, "schema is null"),
                Objects.requireNonNull(config, "configuration is null")))
            .thenApply(r -> new ServiceRegistrationImpl(requestStream, serviceTypes, r));
    }

    @Override
    public synchronized CompletableFuture<?> saveConfiguration(String schema, String config) {
        final RequestStream mainRequestStream = theRegistry.getRequestStream();
        // Null means no registration has completed yet or the session has closed, so the call
        // fails at once without sending anything.
        if (mainRequestStream == null) {
            throw new IllegalStateException("Configuration may only be saved after registration");
        }
        return theSaveConfigurationService
            .sendCommand(new GatewayClient(theClientKey, Objects.requireNonNull(schema, "schema is null"),
                Objects.requireNonNull(config, "configuration is null")))
            .thenApply(Functions.identity());
    }

    private abstract class AbstractRegistrationImpl implements AbstractRegistration {
        private final String theSchema;
        private final String theConfiguration;

        private AbstractRegistrationImpl(GatewayRegistrationResponse response) {
            final GatewayClient clientDetail = response.getGatewayClient();
            // A missing client detail is how the server reports a failed registration; its error
            // code goes into the exception.
            if (clientDetail == null) {
                throw new GatewayRegistrationException(response.getErrorCode());
            }
            theSchema = clientDetail.getSchema();
            theConfiguration = clientDetail.getConfiguration();
        }

        @Override
        public final String getSchema() {
            return theSchema;
        }

        @Override
        public final String getConfiguration() {
            return theConfiguration;
        }
    }

    private final class RegistrationImpl extends AbstractRegistrationImpl implements Registration {
        private final RequestStream theRequestStream;

        private RegistrationImpl(RequestStream requestStream, GatewayRegistrationResponse response) {
            super(response);
            theRequestStream = requestStream;
        }

        @Override
        public void complete() {
            // The registry throws IllegalStateException if another registration completed first,
            // because nothing reserved the slot between validateRegister and this call.
            theRegistry.register(theRequestStream);
        }
    }

    private final class ServiceRegistrationImpl extends AbstractRegistrationImpl
            implements ServiceRegistration {
        private final ServiceRequestStream theRequestStream;
        private final List<ServiceType> theServiceTypes;

        private ServiceRegistrationImpl(
                ServiceRequestStream requestStream,
                List<ServiceType> serviceTypes,
                GatewayRegistrationResponse response) {
            super(response);
            theRequestStream = requestStream;
            theServiceTypes = serviceTypes;
        }

        @Override
        public void complete(List<Service> services) {
            // Any service with an undeclared type, a duplicate id or a ServiceRequestStream makes
            // the registry clear its types and services and throw, leaving the gateway
            // unregistered.
            theRegistry.register(theRequestStream, theServiceTypes, services);
        }
    }

}
