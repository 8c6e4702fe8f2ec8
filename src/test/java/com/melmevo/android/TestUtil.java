package com.melmevo.android;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/** Waits for work that the app does on its own threads. */
public final class TestUtil {
    private TestUtil() {
    }

    /** Runs the step and the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(String what, Callable<Boolean> step) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (step.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }
}
