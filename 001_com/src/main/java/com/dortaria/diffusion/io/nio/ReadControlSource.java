package com.dortaria.diffusion.io.nio;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * A singleton factory for ReadControl values. Controls without arguments are shared constants, so
 * callers can compare them by identity.
 */
@Immutable
public final class ReadControlSource
    implements TaskControlSource<ReadControlSource.ReadControl, ReadChannelHandler> {

    public static final ReadControlSource READ_CONTROL = new ReadControlSource();

    private ReadControlSource() {
    }

    /**
     * An object passed up the handler chain to indicate how processing of the
     * input is to continue.
     */
    public static class ReadControl {

        /**
         * Actions that can be performed on an input channel thread.
         */
        enum Action {
            CLOSE,
            COMPLETE_REVERSE,
            SWITCH_HANDLER,
            SUSPENDED_SWITCH_HANDLER,
            PARTIAL,
            COMPLETE,
            SUSPENDED_COMPLETE
        }

        private final Action action;

        private ReadControl(Action action) {
            this.action = action;
        }

        /**
         * @return the required action
         */
        Action getAction() {
            return action;
        }

        /**
         * @return next handler to run input processing on the I/O layer
         * @throws UnsupportedOperationException if the result does not switch handler
         */
        ReadChannelHandler getNextHandler() {
            throw new UnsupportedOperationException();
        }

        /**
         * @return future on which processing resumes
         * @throws UnsupportedOperationException if the result was not suspended
         */
        CompletableFuture<?> resumeAction() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return action.name();
        }
    }

    /**
     * An inner class, not static, so every instance keeps a reference to READ_CONTROL, which it
     * never uses.
     */
    private final class SwitchHandlerReadControl extends ReadControl {
        private final ReadChannelHandler nextHandler;

        private SwitchHandlerReadControl(ReadChannelHandler nextHandler) {
            super(Action.SWITCH_HANDLER);
            this.nextHandler = nextHandler;
        }

        @Override
        ReadChannelHandler getNextHandler() {
            return nextHandler;
        }
    }

    private final class SuspendedReadControl<T> extends ReadControl {
        private final CompletableFuture<T> resumeAction;

        /**
         * The action given is always SUSPENDED_SWITCH_HANDLER or SUSPENDED_COMPLETE; the future
         * decides when reading resumes.
         */
        SuspendedReadControl(Action action, CompletableFuture<T> resumeAction) {
            super(action);
            this.resumeAction = resumeAction;
        }

        @Override
        CompletableFuture<?> resumeAction() {
            return resumeAction;
        }
    }

    /**
     * Shared because these controls carry no state. Only switching and suspended controls need new
     * objects.
     */
    private static final ReadControl PARTIAL_INSTANCE = new ReadControl(ReadControl.Action.PARTIAL);
    private static final ReadControl COMPLETE_INSTANCE = new ReadControl(ReadControl.Action.COMPLETE);
    private static final ReadControl CLOSE_INSTANCE = new ReadControl(ReadControl.Action.CLOSE);
    private static final ReadControl COMPLETE_REVERSE_INSTANCE = new ReadControl(ReadControl.Action.COMPLETE_REVERSE);

    /**
     * @param nextHandler the next handler to be run on the I/O thread
     * @return the object switching to the next handler
     */
    @Override
    public ReadControl switchHandler(ReadChannelHandler nextHandler) {
        return new SwitchHandlerReadControl(nextHandler);
    }

    /**
     * Suspend processing until the next handler is available.
     *
     * @param resumeTask the task to perform on resume
     * @return the instance
     */
    @Override
    public ReadControl suspendedSwitchHandler(CompletableFuture<? extends ReadChannelHandler> resumeTask) {
        // The future supplies the next handler once it completes. Reading is held until then.
        return new SuspendedReadControl<>(ReadControl.Action.SUSPENDED_SWITCH_HANDLER, resumeTask);
    }

    /**
     * @return signify that not all of the buffer was processed and should additionally
     * be passed to handlers further down the I/O chain.
     */
    @Override
    public ReadControl partial() {
        return PARTIAL_INSTANCE;
    }

    /**
     * @return signifies that the input has been completely processed and the chain processing has finished.
     */
    @Override
    public ReadControl complete() {
        return COMPLETE_INSTANCE;
    }

    /**
     * @param resumeTask the task to perform on resume
     * @return the instance
     */
    @Override
    public ReadControl suspendedComplete(CompletableFuture<?> resumeTask) {
        // Unlike suspendedSwitchHandler, the future's value is not used as a handler, so any
        // result type is accepted.
        return new SuspendedReadControl<>(ReadControl.Action.SUSPENDED_COMPLETE, resumeTask);
    }

    /**
     * @return signifies that the input has been completely processed and that all of the handlers
     * up the I/O processing chain must be closed.
     */
    @Override
    public ReadControl close() {
        return CLOSE_INSTANCE;
    }

    /**
     * @return signifies that the handler wants the chain processing to be completed up to the
     * final handler but then the chain is to be closed.
     */
    @Override
    public ReadControl completeReverse() {
        return COMPLETE_REVERSE_INSTANCE;
    }
}
