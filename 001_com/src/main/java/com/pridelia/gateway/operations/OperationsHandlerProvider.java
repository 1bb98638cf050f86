/*
 * Builds OperationsHandler instances that expose pause, resume and shutdown commands for a
 * framework, either at application level or for a single service. Each factory method fills a set
 * with operation objects carrying summary and description texts from the constants here, then
 * passes the set to OperationsHandler, which keys each operation by its name. PauseOperation,
 * ResumeOperation and ShutDownOperation report the names PAUSE, RESUME and SHUTDOWN, so each
 * handler built here holds at most one operation of each kind. The class keeps no state beyond
 * these constant texts.
 */
package com.pridelia.gateway.operations;

import com.pridelia.gateway.services.Framework;
import com.pridelia.gateway.services.hybrid.HybridService;
import com.pridelia.gateway.services.sink.SinkService;
import com.pridelia.gateway.services.source.SourceService;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class OperationsHandlerProvider {

    public static final String APPLICATION_PAUSE_SUMMARY = "Pauses all active services.";
    public static final String APPLICATION_PAUSE_DESCRIPTION = "Pauses all active services. "
        + "Any services which are already in paused state will ignore this request.";

    public static final String APPLICATION_RESUME_SUMMARY = "Resumes all paused services.";
    public static final String APPLICATION_RESUME_DESCRIPTION = "Resumes all paused services. "
        + "Any services which are not in paused state will ignore this request.";

    public static final String APPLICATION_SHUTDOWN_SUMMARY = "Shuts down the application.";
    public static final String APPLICATION_SHUTDOWN_DESCRIPTION = "Completely shuts down the application. Shutdown is "
        + "not instantaneous as threads need to be terminated safely.";

    public static final String SOURCE_PAUSE_SUMMARY = "Pauses the source service";
    public static final String SOURCE_PAUSE_DESCRIPTION = "Pauses fetching data from source and publishing to "
        + "Diffusion topics, for this source service.";

    public static final String SOURCE_RESUME_SUMMARY = "Resumes the source service";
    public static final String SOURCE_RESUME_DESCRIPTION = "Resumes fetching data from source and publishing it to "
        + "Diffusion topics, for this publisher.";

    public static final String SINK_PAUSE_SUMMARY = "Pauses the sink service";
    public static final String SINK_PAUSE_DESCRIPTION = "Pauses data subscription from Diffusion topics and "
        + "publishing them to external sinks.";

    public static final String SINK_RESUME_SUMMARY = "Resumes the sink service";
    public static final String SINK_RESUME_DESCRIPTION = "Resumes data subscription from Diffusion topics and "
        + "publishing them to external sinks.";

    public static final String HYBRID_PAUSE_SUMMARY = "Pauses the hybrid service";
    public static final String HYBRID_PAUSE_DESCRIPTION = "Pauses data subscription from Diffusion topics and "
        + "publishing them to other Diffusion topics.";

    public static final String HYBRID_RESUME_SUMMARY = "Resumes the hybrid service";
    public static final String HYBRID_RESUME_DESCRIPTION = "Resumes data subscription from Diffusion topics and "
        + "publishing them to another Diffusion topic.";

    /**
     * Private, so the class is used only through its static factory methods.
     */
    private OperationsHandlerProvider() {
    }

    /**
     * Application-level handler with three operations, SHUTDOWN, PAUSE and RESUME, all bound to
     * the same framework object. OperationsHandler builds its operation list by iterating this
     * HashSet, so the listed order follows hash iteration, not the order of the add calls.
     */
    public static OperationsHandler createApplicationOpHandler(final Framework framework) {
        final Set<FrameworkOperation> frameworkOperations = new HashSet<>(3);

        frameworkOperations.add(new ShutDownOperation(framework, APPLICATION_SHUTDOWN_SUMMARY,
                                                      APPLICATION_SHUTDOWN_DESCRIPTION));
        frameworkOperations.add(new PauseOperation(framework, APPLICATION_PAUSE_SUMMARY,
                                                   APPLICATION_PAUSE_DESCRIPTION));
        frameworkOperations.add(new ResumeOperation(framework, APPLICATION_RESUME_SUMMARY,
                                                    APPLICATION_RESUME_DESCRIPTION));

        return new OperationsHandler(frameworkOperations);
    }

    /**
     * Service-level handler with only PAUSE and RESUME, so no shutdown is offered per service. The
     * summary and description texts are chosen by the runtime type of framework.
     */
    public static OperationsHandler createServiceOpHandler(final Framework framework) {
        final Set<FrameworkOperation> frameworkOperations = new HashSet<>(2);
        PauseOperation pauseOperation = null;
        ResumeOperation resumeOperation = null;
        // Source is tested first, so a framework that is both a SourceService and a SinkService
        // gets the source texts.
        if (framework instanceof SourceService) {
            pauseOperation = new PauseOperation(
                framework, SOURCE_PAUSE_SUMMARY, SOURCE_PAUSE_DESCRIPTION);
            resumeOperation = new ResumeOperation(
                framework, SOURCE_RESUME_SUMMARY, SOURCE_RESUME_DESCRIPTION);
        } else if (framework instanceof SinkService) {
            // This test sits inside the sink branch, so a HybridService that is also a SinkService
            // gets the hybrid texts, and any other sink gets the plain sink texts.
            if (framework instanceof HybridService) {
                pauseOperation = new PauseOperation(
                    framework, HYBRID_PAUSE_SUMMARY, HYBRID_PAUSE_DESCRIPTION);
                resumeOperation = new ResumeOperation(
                    framework, HYBRID_RESUME_SUMMARY, HYBRID_RESUME_DESCRIPTION);
            } else {
                pauseOperation = new PauseOperation(
                    framework, SINK_PAUSE_SUMMARY, SINK_PAUSE_DESCRIPTION);
                resumeOperation = new ResumeOperation(
                    framework, SINK_RESUME_SUMMARY, SINK_RESUME_DESCRIPTION);
            }
        }
        // If framework is neither a source nor a sink, both operations are still null here. With
        // assertions enabled, this line then throws AssertionError before a null is added to the
        // set.
        assert pauseOperation != null;
        frameworkOperations.add(pauseOperation);
        frameworkOperations.add(resumeOperation);

        return new OperationsHandler(frameworkOperations);
    }

}
