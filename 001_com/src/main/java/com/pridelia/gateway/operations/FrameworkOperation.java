package com.pridelia.gateway.operations;

import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * An interface which should be implemented by ALL the operations which can be called remotely or locally within
 * the gateway. Has sensible defaults for time consuming methods to fill in.
 *
 */
public interface FrameworkOperation extends Function<String, CompletableFuture<String>> {

    /**
     * An empty string signals success, so callers must treat any non-empty result as a failure
     * message.
     */
    String SUCCESS_OUTPUT = "";
    /**
     * Returned when the operation's future completes with false; a pause on an already paused
     * service, for example, ends up here.
     */
    String FAILED_OUTPUT = "Operation failed. Service may already be in this state or an error occurred. "
        + "Check logs for details.";

    /**
     * Unique name for the operation
     * @return name of the operation
     */
    String getName();

    /**
     * A short summary of the operation
     * @return summary of the operation
     */
    String getSummary();

    /**
     * A detailed description of the operation.
     * @return detailed description of the operation
     */
    String getDescription();

    /**
     * Null means the operation takes no structured input; override to describe one.
     */
    default String getInputSchema() {
        return null;
    }

    default String getOutputSchema() {
        return null;
    }

    /**
     * The operation is published under getName(), which must match the key OperationsHandler uses
     * to look it up.
     */
    default Gateway.Operation getOperation() {
        return DiffusionGateway.newOperation(getName(), getSummary());
    }

    default Gateway.OperationDetail getOperationDetail() {
        return DiffusionGateway.newOperationDetail(getDescription(), getInputSchema(), getOutputSchema());
    }

    /**
     * Maps the boolean result returned from operations to a String to be sent back to the caller. A success
     * is reported as an empty string.
     * @param operationCf operation's future result in boolean form
     * @return the final outcome of the operation
     */
    default CompletableFuture<String> mapResult(final CompletableFuture<Boolean> operationCf) {
        final CompletableFuture<String> finalResult = new CompletableFuture<>();
        // Exceptions pass through unchanged rather than becoming FAILED_OUTPUT, so callers can
        // tell errors apart from a false result.
        operationCf.whenComplete((operationResult, ex) -> {
            if (ex != null) {
                finalResult.completeExceptionally(ex);
            } else {
                // A null Boolean result would throw here during unboxing, inside the callback, and
                // finalResult would never complete.
                if (operationResult) {
                    finalResult.complete(SUCCESS_OUTPUT);
                } else {
                    finalResult.complete(FAILED_OUTPUT);
                }
            }
        });
        return finalResult;
    }
}
