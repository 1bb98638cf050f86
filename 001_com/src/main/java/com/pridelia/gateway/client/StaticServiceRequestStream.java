/*
 * Service request stream for 'STATIC' application mode that leaves setup to
 * AbstractServiceRequestStream, passing on every constructor argument, and refuses every run-time
 * request: the operations list is empty, and operation detail, invocation and adding, updating or
 * removing a service each fail with a message.
 */
package com.pridelia.gateway.client;

import com.pridelia.gateway.cache.DiffusionValueCacheProvider;
import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.HiddenFieldHandler;
import com.pridelia.gateway.operations.OperationsHandler;
import com.pridelia.gateway.services.ServiceRegistersAggregator;
import com.pridelia.gateway.services.ServiceTypeRegister;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Collections;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class StaticServiceRequestStream extends AbstractServiceRequestStream {

    public StaticServiceRequestStream(
            ConfigRegister configRegister,
            final ServiceRegistersAggregator serviceRegistersAggregator,
            final ServiceTypeRegister serviceTypeRegister,
            final StartupConfigurationRegisterer startupConfigurationRegisterer,
            final OperationsHandler operationsHandler,
            final HiddenFieldHandler hiddenFieldHandler,
            final DiffusionValueCacheProvider diffusionValueCacheProvider) {
        super(
                configRegister,
                serviceRegistersAggregator,
                serviceTypeRegister,
                startupConfigurationRegisterer,
                operationsHandler,
                hiddenFieldHandler,
                diffusionValueCacheProvider);
    }

    /**
     * Answers with an empty list instead of failing, so a listing succeeds but shows nothing that
     * could be invoked.
     */
    @Override
    public void getOperations(final Gateway.OperationsResponder responder) {
        responder.respond(Collections.emptyList());
    }

    @Override
    public void getOperationDetail(final String operationName, final Gateway.OperationDetailResponder responder) {
        responder.fail("Operations are not supported in 'STATIC' application mode");
    }

    /**
     * The input is never read; the responder fails before anything runs.
     */
    @Override
    public void invokeOperation(final String operationName, final String input,
            final Gateway.InvocationResponder responder) {
        responder.fail("Operations are not supported in 'STATIC' application mode");
    }

    /**
     * Services can't be changed at run time in this mode; every argument is ignored and the
     * responder always fails.
     */
    @Override
    public void addService(String serviceType, String serviceName, String description, String configuration,
            Gateway.AddServiceResponder responder) {
        responder.fail("Add service operation is not supported in 'STATIC' application mode");
    }

    @Override
    public void updateService(String serviceType, String serviceName, String description, String configuration,
            Gateway.UpdateServiceResponder responder) {
        responder.fail("Update service operation is not supported in 'STATIC' application mode");
    }

    @Override
    public void removeService(String serviceType, String serviceName, Gateway.RemoveServiceResponder responder) {
        responder.fail("Remove service operation is not supported in 'STATIC' application mode");
    }
}
