package com.talronix.mobileaccess.business;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.talronix.mobileaccess.MainActivity;
import com.talronix.mobileaccess.PINVerifyActivity;
import com.talronix.mobileaccess.SkyApp;

/**
 * Static helpers for the passcode lock. The locked state is SkyApp's logged-out flag.
 */
public abstract class SkyPinScreenManager {

    public static void updateActivity(Activity activity) {
        SkyConfig config = new SkyConfig(activity);
        // elapsedRealtime counts from boot, including sleep, so wall-clock changes do not affect
        // it.
        config.setLastAccessed(SystemClock.elapsedRealtime());
    }

    public static void lockApplication(Activity activity) {
        SkyConfig config = new SkyConfig(activity);
        String passcode = config.getCurrentPasscode();
        // A null passcode means locking is off, and nothing changes.
        if (passcode == null) {
            // the option is disabled
            return;
        }

        // Clears the inactivity timer so it cannot open a second PIN screen on top of this one.
        SkyTimer.getInstance().clearTimer();
        getAppInstance(activity).setLoggedOut(true);
        launchPasscodeModal(activity);
    }

    /**
     * Called from onPause of the screens behind the passcode. A finishing activity only clears the
     * timer. Otherwise the lock happens only when the whole app is going to the background, not on
     * moves between its own screens.
     */
    public static void pauseActivity(Activity activity) {
        if (activity.isFinishing()) {
            SkyTimer.getInstance().clearTimer();
        } else {
            if (MainActivity.isApplicationBroughtToBackground(activity))
                lockApplication(activity);
        }
    }

    public static boolean applicationIsLocked(Activity activity) {
        return getAppInstance(activity).isLoggedOut();
    }

    public static void unlockApplication(Activity activity) {
        long now = SystemClock.elapsedRealtime();
        SkyConfig config = new SkyConfig(activity);
        config.setLastAccessed(now);
        getAppInstance(activity).setLoggedOut(false);
    }

    private static void launchPasscodeModal(Activity activity) {
        Intent intent = new Intent(activity, PINVerifyActivity.class);
        intent.putExtra("modal", true);
        activity.startActivityForResult(intent, 0);
    }

    private static SkyApp getAppInstance(Activity activity) {
        return (SkyApp)activity.getApplication();
    }
}
