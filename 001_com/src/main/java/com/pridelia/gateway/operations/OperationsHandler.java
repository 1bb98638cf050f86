package com.pridelia.gateway.operations;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

/**
 * Manages all the operations related to an object.
 *
 * @see OperationsHandlerProvider
 *
 */
@ThreadSafe
public final class OperationsHandler {

    /**
     * A map where key is the operation name and value is the {@link Function} which implements the operation
     */
    private final Map<String, Function<String, CompletableFuture<String>>> operationsMap;

    /**
     * Operation details keyed by operation name, filled alongside operationsMap.
     */
    private final Map<String, Gateway.OperationDetail> operationDetailMap;

    /**
     * A list of {@link Gateway.Operation}s which will be returned to the services who implement {@link Gateway}
     */
    private final List<Gateway.Operation> operations;

    /**
     * Constructor
     * @param frameworkOperations list of operations to be handled
     */
    public OperationsHandler(final Set<FrameworkOperation> frameworkOperations) {
        // The maps are concurrent, but they and the list are filled only here; afterwards they are
        // only read.
        operationsMap = new ConcurrentHashMap<>();
        operationDetailMap = new ConcurrentHashMap<>();
        operations = new ArrayList<>();
        // Two operations with the same name overwrite each other in both maps, yet both are added
        // to the list.
        frameworkOperations.forEach(frameworkOperation -> {
            final String operationName = frameworkOperation.getName();
            operationsMap.put(operationName, frameworkOperation);
            operations.add(frameworkOperation.getOperation());
            operationDetailMap.put(operationName, frameworkOperation.getOperationDetail());
        });
    }

    /**
     * @return list of operations managed by this operations handler
     */
    public List<Gateway.Operation> getOperations() {
        // A read-only view backed by the list; it stays consistent because the list is never
        // modified after construction.
        return Collections.unmodifiableList(operations);
    }

    /**
     * @param operationName Name of the operation about which detailed information is sought
     * @return Operation detail of the operation with matching name
     */
    public Gateway.OperationDetail getOperationDetail(final String operationName) {
        // Returns null for an unknown name, unlike invoke, which throws.
        return operationDetailMap.get(operationName);
    }

    /**
     * Invokes an operation by applying it on the given input and returns the status of the operation as a string.
     * @param operationName name of the operation
     * @param input input to the operation
     * @return status of the operation, as a string
     */
    public CompletableFuture<String> invoke(final String operationName, final String input) {
        // Names are matched exactly, for example "PAUSE", as produced by OperationType.name().
        final Function<String, CompletableFuture<String>> operationFunction = operationsMap.get(operationName);

        // An unknown name is reported by a synchronous throw rather than a failed future, so
        // callers must handle both.
        if(operationFunction == null) {
            throw new IllegalArgumentException("Operation for '" + operationName + "' operationName is not defined");
        }

        return operationFunction.apply(input);
    }
}
