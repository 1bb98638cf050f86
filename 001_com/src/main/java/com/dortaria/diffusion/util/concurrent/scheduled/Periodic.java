package com.dortaria.diffusion.util.concurrent.scheduled;

/**
 * A component with work to run at a fixed period; {@link PeriodicTaskStarter} runs it.
 */
public interface Periodic extends Runnable {

    /**
     * @return the time in milliseconds between the end of one run and the start of the next
     */
    long getPeriodMillis();
}
