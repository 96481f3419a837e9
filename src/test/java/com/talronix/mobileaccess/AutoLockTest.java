/*
 * Checks when the app locks, shown by a PINVerifyActivity start and isLoggedOut. Before each test,
 * the shared timer is cleared and a passcode is set. The accounts list is then started and must
 * lock on that first start before it is unlocked. Tests advance the main looper's clock with
 * idleFor to run the inactivity timer without real waiting. They model leaving and returning with
 * pause, stop, restart and resume on the same controller. The shared config is changed between
 * steps to switch immediate locking, the timeout and the passcode.
 */
package com.talronix.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyPinScreenManager;
import com.talronix.mobileaccess.business.SkyTimer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Jobs 13 and 14: the lock settings and prompt, and the auto-lock; the lock rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AutoLockTest {
    /**
     * The application is cast to SkyApp to read isLoggedOut.
     */
    private final SkyApp app = (SkyApp) RuntimeEnvironment.getApplication();
    private final SkyConfig config = new SkyConfig(app);
    private ActivityController<ConnectionsActivity> accounts;

    /** The accounts list with a passcode set, the first start's lock passed with the passcode. */
    @Before
    public void openUnlockedAccounts() {
        // SkyTimer is a singleton, so it is cleared before each test.
        SkyTimer.getInstance().clearTimer();
        config.setCurrentPasscode("1234");
        accounts = Robolectric.buildActivity(ConnectionsActivity.class).setup();
        assertLocked();
        SkyPinScreenManager.unlockApplication(accounts.get());
    }

    private void assertLocked() {
        // Reading the next started activity takes it off the queue, so later checks see only new
        // starts.
        assertEquals(PINVerifyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.isLoggedOut());
    }

    private void assertNotLocked() {
        // Not locked means no activity has started at all since the last read, not only no
        // PINVerifyActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(app.isLoggedOut());
    }

    private static void idle(Duration time) {
        // idleFor moves the paused looper's clock forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The app goes to the background for the given time and comes back. */
    private void awayFor(Duration time) {
        // The same controller is stopped and restarted, so the return runs onRestart and onResume
        // on the existing activity.
        accounts.pause().stop();
        idle(time);
        accounts.restart().resume();
    }

    @Test
    public void chooseLockTimingOnAccountsListAndInSettings() {
        // The prompt was shown by the accounts list started in setup.
        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like Acme to require a passcode every time you open the application or only when you've been away for 10 minutes? Wait time can be adjusted from account settings.",
                shadowOf(prompt).getMessage());
        // The neutral button picks locking every time, as the check below shows.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling for zero time runs posted tasks without moving the clock.
        idle(Duration.ZERO);
        assertTrue(config.getRequirePasscodeImmediately());
        // Asked once only.
        Robolectric.buildActivity(ConnectionsActivity.class).setup();
        // No new dialog appeared, so the latest one is still the first prompt.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppTestSupport.clickPreference(settings, "timeout_pref");
        idle(Duration.ZERO);
        // Item 1 of the timeout list sets 5 minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(Duration.ZERO);
        assertEquals(5, config.getCurrentTimeout());
        // Tapping the preference row turns immediate locking off again.
        AppTestSupport.clickPreference(settings, "require_pass_immediate");
        assertFalse(config.getRequirePasscodeImmediately());
    }

    @Test
    public void autoLockOnInactivityReturnAndExit() {
        // The 10-minute default timeout.
        accounts.get().onUserInteraction();
        // Nine minutes after the touch is under the 10-minute default; one more minute reaches it
        // and locks.
        idle(Duration.ofMinutes(9));
        assertNotLocked();
        idle(Duration.ofMinutes(1));
        assertLocked();

        SkyPinScreenManager.unlockApplication(accounts.get());
        // Ten minutes in the background reaches the timeout, so the return locks.
        awayFor(Duration.ofMinutes(10));
        assertLocked();

        SkyPinScreenManager.unlockApplication(accounts.get());
        // Choosing exit from the options menu locks at once.
        accounts.get().onOptionsItemSelected(new RoboMenuItem(R.id.connections_exit));
        assertLocked();
    }

    @Test
    public void returnLocksOnlyAfterTimeoutOrWhenRequiredImmediately() {
        // "Right Away" locks on any return, on a device that has just been switched on too.
        config.setRequirePasscodeImmediately(true);
        // Thirty seconds away is far under the timeout, yet the return locks because immediate
        // locking is on.
        awayFor(Duration.ofSeconds(30));
        assertLocked();
        SkyPinScreenManager.unlockApplication(accounts.get());
        config.setRequirePasscodeImmediately(false);

        // With immediate locking off, the 9 minutes away below stay under the 10-minute timeout.
        idle(Duration.ofMinutes(30)); // the device has been up for a while
        awayFor(Duration.ofMinutes(9));
        assertNotLocked();

        config.setRequirePasscodeImmediately(true);
        // With immediate locking back on, one minute away locks.
        awayFor(Duration.ofMinutes(1));
        assertLocked();
        // The passcode screen's own start does not lock again.
        Robolectric.buildActivity(PINVerifyActivity.class).setup();
        // A null here shows the passcode screen's start queued no second lock.
        assertNull(shadowOf(app).getNextStartedActivity());

        SkyPinScreenManager.unlockApplication(accounts.get());
        // With no passcode set, even 60 minutes away does not lock.
        config.setCurrentPasscode(null);
        awayFor(Duration.ofMinutes(60));
        assertNotLocked();
    }

    @Test
    public void inactivityTimerRestartsOnTouchAndStopsInBackground() {
        // With a 1-minute timeout, the second touch at 50 seconds restarts the count. At 100
        // seconds only 50 have passed since that touch, so there is no lock. Ten more seconds
        // reaches 60 and locks.
        config.setCurrentTimeout(1);
        accounts.get().onUserInteraction();
        idle(Duration.ofSeconds(50));
        accounts.get().onUserInteraction();
        idle(Duration.ofSeconds(50));
        assertNotLocked();
        idle(Duration.ofSeconds(10));
        assertLocked();
        // No timer runs while locked.
        accounts.get().onUserInteraction();
        idle(Duration.ofMinutes(2));
        // Two minutes after a touch while locked start nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        SkyPinScreenManager.unlockApplication(accounts.get());
        accounts.get().onUserInteraction();
        accounts.pause().stop();
        // The timer does not fire while the activity is stopped, even after 2 minutes against a
        // 1-minute timeout.
        idle(Duration.ofMinutes(2));
        assertNotLocked();
        config.setCurrentPasscode(null);
        accounts.restart().resume();
        accounts.get().onUserInteraction();
        // With the passcode cleared, 2 minutes after a touch still does not lock.
        idle(Duration.ofMinutes(2));
        assertNotLocked();
    }
}
