/*
 * Remote or local command that resumes a framework and reports the outcome as a string. Success
 * gives an empty string and a false result from resume gives the failure message. If resume fails,
 * the exception is passed on through the returned future.
 */
package com.pridelia.gateway.operations;

import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.services.Framework;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class ResumeOperation implements FrameworkOperation {

    private final Framework framework;
    private final String summary;
    private final String description;

    public ResumeOperation(final Framework framework, final String summary, final String description) {
        this.framework = framework;
        this.summary = summary;
        this.description = description;
    }

    @Override
    public CompletableFuture<String> apply(final String input) {
        // The input string is ignored, and the resume reason passed on is always REQUESTED.
        return mapResult(framework.resume(ServiceHandler.ResumeReason.REQUESTED));
    }

    @Override
    public String getName() {
        // Returns "RESUME", the key OperationsHandler uses to find this operation.
        return OperationType.RESUME.name();
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getDescription() {
        return description;
    }

}
