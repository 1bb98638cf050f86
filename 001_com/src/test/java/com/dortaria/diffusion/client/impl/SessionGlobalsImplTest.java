/*
 * Checks that two threads asking a fresh client globals container for the same shared component at
 * the same moment both receive one instance. It repeats 200 times with a new container each time,
 * so every try races on the first creation.
 */
package com.dortaria.diffusion.client.impl;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.Test;
import org.picocontainer.MutablePicoContainer;

/**
 * The shared components of the client's global container.
 */
class SessionGlobalsImplTest {

    @Test
    void twoThreadsLookingUpASharedComponentFirstGetOneInstance() throws Exception {
        for (int i = 0; i < 200; i++) {
            final MutablePicoContainer container =
                SessionGlobalsImpl.createClientSessionGlobals().getContainer();
            // The latch holds both lookups until both have been submitted, so they start together.
            final CountDownLatch start = new CountDownLatch(1);
            final CompletableFuture<Object> first =
                CompletableFuture.supplyAsync(() -> lookUp(container, start));
            final CompletableFuture<Object> second =
                CompletableFuture.supplyAsync(() -> lookUp(container, start));
            start.countDown();
            assertSame(first.get(), second.get(), "try " + i);
        }
    }

    private static Object lookUp(MutablePicoContainer container, CountDownLatch start) {
        try {
            start.await();
        }
        catch (InterruptedException e) {
            // An interrupt surfaces as an ExecutionException from get and fails that try.
            throw new IllegalStateException(e);
        }
        return container.getComponent(DataTypesImpl.class);
    }
}
