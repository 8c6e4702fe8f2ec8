package com.melmevo.android;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.Intent;

/** Waits for work that the app does on its own threads. */
public final class TestUtil {
    private TestUtil() {
    }

    /**
     * The next service start, among those the app made, that goes to the named class (when not null)
     * with the named action (when not null); null when there is none.
     */
    public static Intent nextStartedService(Application app, Class<?> service, String action) {
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if ((service == null || service.getName().equals(started.getComponent().getClassName()))
                    && (action == null || action.equals(started.getAction()))) {
                return started;
            }
        }
        return null;
    }

    /** The next activity start, among those the app made, that goes to the named class; null when there is none. */
    public static Intent nextStartedActivity(Application app, Class<?> activity) {
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && activity.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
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
