package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

import net.jcip.annotations.Immutable;

/**
 * A service callback that discards the response or failure, for one-way requests.
 */
@Immutable
public final class NullServiceCallback {

    /**
     * One shared instance serves every response type; both methods ignore their arguments.
     */
    private static final CommandService.ServiceCallback<Object> INSTANCE = new CommandService.ServiceCallback<Object>() {
        @Override
        public void respond(Object response) {
        }

        @Override
        public void fail(ErrorReason errorReason, String message) {
        }

        @Override
        public String toString() {
            return "NullServiceCallback";
        }
    };

    /**
     * No instances; use nullServiceCallback().
     */
    private NullServiceCallback() {
    }

    /**
     * @param <R> the response type
     * @return the callback that discards everything
     */
    @SuppressWarnings("unchecked")
    public static <R> CommandService.ServiceCallback<R> nullServiceCallback() {
        // The unchecked cast is harmless because the instance never uses or returns a value of
        // type R.
        return (CommandService.ServiceCallback<R>) INSTANCE;
    }
}
