package com.talronix.mobileaccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talronix.mobileaccess.stubs.StubServers;

import java.util.function.BooleanSupplier;

/**
 * Shared test set-up: the stub servers on loopback, started once for the sandbox (the app's
 * directory URLs are read once per class load), and waiting on the app's background tasks.
 */
public final class AppTestSupport {
    private static StubServers server;

    private AppTestSupport() {
    }

    public static synchronized StubServers server() {
        if (server == null) {
            try {
                server = StubServers.start(0, "stubs/districts.json");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void await(BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another screen and returns that intent. */
    public static Intent awaitStarted(Activity activity) {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
