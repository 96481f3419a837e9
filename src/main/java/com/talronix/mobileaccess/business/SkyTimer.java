/*
 * Acts as a single process-wide inactivity lock timer that runs itself through a Handler.
 * resetTimer cancels any pending run and, when a passcode is set and the app is not already logged
 * out, schedules a new one after the configured number of minutes. When the run fires, it marks
 * the app logged out and opens PINVerifyActivity as a modal from the last activity passed in.
 * clearTimer drops both the activity and any pending run.
 */
package com.talronix.mobileaccess.business;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.talronix.mobileaccess.PINVerifyActivity;
import com.talronix.mobileaccess.SkyApp;

public class SkyTimer implements Runnable {

    /**
     * A Handler created with no arguments binds to the Looper of the thread that creates the
     * instance, so the first getInstance call must happen on a Looper thread.
     */
    private Handler handler = new Handler();
    private Activity lastContext;
    private static SkyTimer instance;

    public static SkyTimer getInstance() {
        if (SkyTimer.instance == null) {
            SkyTimer.instance = new SkyTimer();
        }
        return SkyTimer.instance;
    }

    public void clearTimer() {
        lastContext = null;
        handler.removeCallbacks(this);
    }

    public void resetTimer(Activity activity) {
        lastContext = activity;
        handler.removeCallbacks(this);

        SkyConfig config = new SkyConfig(activity);
        String passcode = config.getCurrentPasscode();
        if (passcode == null) {
            // timer should be disabled
            return;
        }
        if (((SkyApp)lastContext.getApplication()).isLoggedOut()) {
            // the application is already "logged out".  no point in creating a timer
            return;
        }

        long timeoutInMinutes = config.getCurrentTimeout();
        // For example, a timeout of 5 minutes gives 5 × 60 × 1000 = 300000 ms; the arithmetic is
        // done in long because the timeout is a long.
        handler.postDelayed(this, (timeoutInMinutes * 60 * 1000));
    }

    @Override
    public void run() {
        // lastContext is null after clearTimer, so a run that fires after it does nothing.
        if (lastContext != null) {
            ((SkyApp)lastContext.getApplication()).setLoggedOut(true);

            Intent intent = new Intent(lastContext, PINVerifyActivity.class);
            intent.putExtra("modal", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            lastContext.startActivityForResult(intent, 0);
        }
    }
}
