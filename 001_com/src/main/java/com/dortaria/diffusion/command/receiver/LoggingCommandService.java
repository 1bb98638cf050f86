/*
 * Wraps another command service and adds debug logging of each request, and, through a wrapping
 * callback, of the response or failure. The wrapping callback is installed only when debug is
 * enabled as the request arrives. With debug off, the delegate gets the caller's callback directly
 * and no extra object is created. toString defers to the delegate, so log lines name the wrapped
 * service.
 */
package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A service implementation that logs requests and responses.
 *
 */
@ThreadSafe
public final class LoggingCommandService<C, R, S> implements CommandService<C, R, S> {
    private static final Logger LOG = I18nLogger
                    .getLogger(LoggingCommandService.class);

    private final CommandService<C, R, S> service;

    /**
     * Factory method for the service.
     *
     * @param service the service to log, must not be null.
     * @return the logging service
     */
    public static <C, R, S> LoggingCommandService<C, R, S> create(
            CommandService<C, R, S> service) {
        return new LoggingCommandService<>(service);
    }

    private LoggingCommandService(CommandService<C, R, S> service) {
        this.service = Objects.requireNonNull(service, "Delegate service cannot be null");
    }

    @Override
    public void onRequest(
            S session,
            C command,
            ServiceCallback<R> callback) {
        // Debug is checked once per request, so enabling it later adds no logging to callbacks
        // already handed out.
        if (LOG.isDebugEnabled()) {
            LOG.debug(
                    "{}: Has received a request {} from {}",
                    service,
                    command,
                    session);
            service.onRequest(session, command, new LoggingCallback(callback, session));
        } else {
            service.onRequest(session, command, callback);
        }
    }

    @Override
    public String toString() {
        return service.toString();
    }

    @ThreadSafe
    private final class LoggingCallback implements ServiceCallback<R> {
        private final ServiceCallback<R> callback;
        /**
         * Kept so the response and failure log lines can name the session that made the request.
         */
        private final S session;

        LoggingCallback(ServiceCallback<R> callback, S session) {
            this.callback = callback;
            this.session = session;
        }

        @Override
        public void respond(R response) {
            // Logs before forwarding, so the entry is written even if the downstream callback
            // throws.
            LOG.debug(
                    "{}: Responding to {} with {}",
                    service,
                    session,
                    response);
            callback.respond(response);
        }

        @Override
        public void fail(ErrorReason errorReason, String message) {
            LOG.debug(
                    "CMD_SERVICE_LOGGER_COMMAND_ERROR",
                    service,
                    session,
                    errorReason,
                    message);
            callback.fail(errorReason, message);
        }

        @Override
        public String toString() {
            return callback.toString();
        }
    }
}
