/*
 * Counts activity starts and stops across the app to tell when it goes to the background and
 * returns. When the last visible activity stops, the inactivity timer is cleared and the time is
 * recorded in SkyConfig, or 0 if the passcode is required immediately. On the next start of any
 * screen other than the PIN prompt, the elapsed minutes are compared with the configured timeout
 * to decide whether SkyPinScreenManager locks the app.
 */
package com.talronix.mobileaccess;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyPinScreenManager;
import com.talronix.mobileaccess.business.SkyTimer;

public class SkyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	/**
	 * The app counts as in the foreground while started is greater than stopped.
	 */
	private int started;
	private int stopped;
    
    public SkyLifecycleHandler(){}
    
    /**
     * With started at 1, the next start makes it 2 and skips the started == 1 lock. With fresh
     * counts of 0 and 0, the first start gives 1 and locks.
     */
    public void resetActivityCounts() {
    	started = 1;
		stopped = 0;
    }
    
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivityResumed(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityStarted(Activity activity) {
        started++;
        // The PIN prompt itself is excluded, so showing it does not start another lock.
        if (!(activity instanceof PINVerifyActivity)) {
        	long currentTime = SystemClock.elapsedRealtime();
        	SkyConfig config = new SkyConfig(activity);
        	// Both values come from elapsedRealtime, which keeps counting during deep sleep.
        	Long diff = currentTime - config.getLastAccessed();
        	// Milliseconds to whole minutes, e.g. 300000 ms gives 5. A last-accessed value of 0
        	// ("Right Away") locks whatever the time away.
        	long diffInMinutes = Math.abs(diff / (60 * 1000));
        	// Only the lock call depends on this condition. The timer reset and activity update
        	// below run on every start of a screen other than the PIN prompt.
        	if (diffInMinutes >= config.getCurrentTimeout() || started == 1 || config.getLastAccessed() == 0)
            SkyPinScreenManager.lockApplication(activity);
            SkyTimer.getInstance().resetTimer(activity);
            SkyPinScreenManager.updateActivity(activity);
        }
	}

	@Override
	public void onActivityStopped(Activity activity) {
        stopped++;
        // For example, after 3 starts and 3 stops the app is in the background.
        boolean isApplicationInForeground = started > stopped;
        SkyConfig config = new SkyConfig(activity);
        if (!isApplicationInForeground) {
            SkyTimer.getInstance().clearTimer();
            if(config.getRequirePasscodeImmediately()){
                config.setLastAccessed(0);
            } else {
                config.setLastAccessed(SystemClock.elapsedRealtime());
            }
        } 
	}

}
