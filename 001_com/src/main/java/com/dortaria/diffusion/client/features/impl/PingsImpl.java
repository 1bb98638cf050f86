/*
 * Measures round-trip time to the server by sending a fixed ping request through the USER_PING
 * service and timing it with a Stopwatch started just before the send. The future-returning
 * variant wraps the timing in a PingDetailsImpl when the reply arrives. Both callback variants end
 * up in the context-based method: a plain callback is handed over as the context of a shared
 * stateless adapter, which forwards each event back to it.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.Pings;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.time.Stopwatch;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Simple implementation of Pings feature.
 *
 */
@Immutable
public final class PingsImpl extends AbstractFeature implements Pings {

    /**
     * Holds no state, so one instance serves every call to the plain-callback pingServer.
     */
    private static final PingContextCallback<PingCallback> PING_CONTEXT_CALLBACK_ADAPTER =
        new PingContextCallbackAdapter();

    private final ServiceReference<PingRequest, PingResponse> pinger;

    /**
     * Create a pings feature.
     *
     * @param publicSession - the session handle
     * @param internalSession - the session handle's internals
     */
    public PingsImpl(Session publicSession, InternalSession internalSession) {
        super(publicSession, internalSession);
        pinger = internalSession.getServiceLocator().obtainService(CommonServices.USER_PING);

    }

    @Override
    public CompletableFuture<PingDetails> pingServer() {
        // Started before the command is sent, with elapsed() read only in the completion stage, so
        // the recorded time spans from just before the send until the response is handled.
        Stopwatch stopwatch = new Stopwatch();

        return pinger.sendCommand(
            PingRequest.PING_REQUEST).thenApply(nothing -> new PingDetailsImpl(
                stopwatch.startTimeMillis(),
                stopwatch.elapsed()));
    }

    @Override
    public void pingServer(PingCallback callback) {
        // The callback is null-checked here because it becomes the context, which the
        // context-based method does not check and the adapter would dereference.
        pingServer(
            Objects.requireNonNull(callback, "callback is null"),
            PING_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void pingServer(
        final C context,
        final PingContextCallback<C> callback) {

        Objects.requireNonNull(callback, "callback is null");
        final Stopwatch stopwatch = new Stopwatch();

        pinger.sendCommand(
            PingRequest.PING_REQUEST,
            new ReferenceCallback<PingResponse>() {
                @Override
                public void onResponse(PingResponse reference) {
                    PingDetails pingDetails = new PingDetailsImpl(
                        stopwatch.startTimeMillis(),
                        stopwatch.elapsed());
                    callback.onPingResponse(context, pingDetails);
                }

                @Override
                public void onFailure(Throwable reason) {
                    // Any failure to get a response, whatever its cause, is reported as a discard
                    // with no ping details.
                    callback.onDiscard(context);
                }
            });
    }

    /**
     * Ping details implementation
     */
    @Immutable
    static final class PingDetailsImpl implements PingDetails {
        private final long timestamp;
        private final long rtt;

        /**
         * Constructor.
         *
         * @param requestSent - timestamp of request
         * @param elapsedMillis - duration of request
         */
        PingDetailsImpl(long requestSent, long elapsedMillis) {
            timestamp = requestSent;
            rtt = elapsedMillis;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public long getRoundTripTime() {
            return rtt;
        }

        @Override
        public String toString() {
            // %tc formats the millisecond timestamp as a full date and time in the default locale
            // and time zone.
            return String.format("Ping sent to server at %tc, round trip time %s ms", timestamp, rtt);
        }

        @Override
        public int hashCode() {
            // Each 64-bit long is folded to an int by XORing its high and low halves; for
            // timestamp 1 and rtt 2 the hash is 17*31+1 = 528, then 528*31+2 = 16370. Equal
            // objects share both fields, so they always hash alike.
            int hash = 17;
            hash = hash * 31 + (int) (timestamp ^ (timestamp >>> 32));
            hash = hash * 31 + (int) (rtt ^ (rtt >>> 32));
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // Exact class comparison is used rather than instanceof; because the class is final,
            // the two tests give the same answer here.
            if (o != null && o.getClass().equals(PingDetailsImpl.class)) {
                PingDetailsImpl other = (PingDetailsImpl) o;
                return timestamp == other.timestamp &&
                        rtt == other.rtt;
            }
            return false;
        }
    }

    private static class PingContextCallbackAdapter implements PingContextCallback<PingCallback> {
        @Override
        public void onDiscard(PingCallback context) {
            context.onDiscard();
        }

        @Override
        public void onPingResponse(PingCallback context, PingDetails pingDetails) {
            context.onPingResponse(pingDetails);
        }
    }
}
