/*
 * Robolectric tests for the passcode screens: first setup with confirmation, unlocking the
 * accounts list by code or fingerprint, changing the code from settings, and wiping the data after
 * five wrong entries. Screens are opened from the intents the app starts: next() takes the latest
 * started intent off the application, and open() checks it targets the expected class before
 * building the activity from it. type() fills the four one-digit fields, which is what makes a
 * screen act on the code. The shared timer is cleared before each test, and the stored passcode
 * and accounts are read back through SkyConfig.
 */
package com.talronix.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyTimer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 12: set, enter, fingerprint and change the passcode; the data reset after five misses. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    /**
     * The application under test; its isLoggedOut flag stays true while the passcode lock is in
     * place and turns false once it is passed.
     */
    private final SkyApp app = (SkyApp) RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the stored passcode and accounts of the same application.
     */
    private final SkyConfig config = new SkyConfig(app);

    @Before
    public void clearTimer() {
        // The timer is a singleton that outlives one test, so it is cleared before each.
        SkyTimer.getInstance().clearTimer();
    }

    private Intent next() {
        // Started intents from any activity are recorded on the application shadow; null when none
        // is pending, as changePasscodeFromSettings checks.
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails at once when the app started a different screen than the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types the four digits, one a field, as the user does. */
    private static void type(Activity screen, String code) {
        final int[] fields = {R.id.passcodeEntry1, R.id.passcodeEntry2, R.id.passcodeEntry3, R.id.passcodeEntry4};
        // Each field gets one character of the code, so the code must have at least four
        // characters.
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
    }

    private static String label(Activity screen) {
        return ((TextView) screen.findViewById(R.id.enter_passcode_label)).getText().toString();
    }

    /** The accounts list as the app shows it with a passcode set: the passcode screen on top. */
    private PINVerifyActivity lockedAccounts() {
        // With a passcode stored, building the accounts list starts the verify screen, which is
        // opened from that intent.
        Robolectric.buildActivity(ConnectionsActivity.class).setup();
        return open(PINVerifyActivity.class, next());
    }

    @Test
    public void setPasscodeAsksAgainOnMismatch() throws Exception {
        AppTestSupport.saveAccount("Lakeside", 0, "amy", "apple1");
        Robolectric.buildActivity(MainActivity.class).create();
        // The main screen, with an account saved and no passcode, starts passcode setup.
        final PINSetupActivity setup = open(PINSetupActivity.class, next());
        type(setup, "1234");
        final Intent ask = next();
        // Setup starts the confirm screen for a result instead of finishing on the first entry.
        final PINConfirmActivity wrong = open(PINConfirmActivity.class, ask);
        type(wrong, "4321");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());
        // Robolectric does not pass the confirm screen's result back, so the test hands the cancel
        // to setup itself.
        shadowOf(setup).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("Passcode did not match, please enter a passcode and try again.", label(setup));
        // A mismatch stores nothing.
        assertNull(config.getCurrentPasscode());

        type(setup, "1234");
        final Intent again = next();
        type(open(PINConfirmActivity.class, again), "1234");
        assertEquals("1234", config.getCurrentPasscode());
        // A matching confirmation saves the code and then starts the accounts list.
        assertEquals(ConnectionsActivity.class.getName(), next().getComponent().getClassName());
        // Setup finishes once it receives RESULT_OK.
        shadowOf(setup).receiveResult(again, Activity.RESULT_OK, null);
        assertTrue(setup.isFinishing());
    }

    @Test
    public void unlockWithPasscode() {
        config.setCurrentPasscode("1234");
        final PINVerifyActivity verify = lockedAccounts();
        type(verify, "1111");
        // Five tries in all, so one miss leaves four.
        assertEquals("Incorrect passcode. Please enter your correct passcode. You have 4 more attempts before your data will be reset.", label(verify));
        assertTrue(app.isLoggedOut());
        type(verify, "1234");
        assertFalse(app.isLoggedOut());
        assertTrue(verify.isFinishing());
        // The right passcode starts the count over.
        final PINVerifyActivity again = Robolectric.buildActivity(PINVerifyActivity.class).setup().get();
        type(again, "1111");
        assertEquals("Incorrect passcode. Please enter your correct passcode. You have 4 more attempts before your data will be reset.", label(again));
    }

    /** A device with an enrolled finger and a secure lock screen; USE_FINGERPRINT is granted at install. */
    private ShadowFingerprintManager fingerprintDevice() {
        // Shadow.extract reaches the Robolectric shadow behind the fingerprint system service.
        final ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        // Hardware, one enrolled finger and a secure keyguard together let the verify screen show
        // the fingerprint prompt checked in unlockWithFingerprint.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        config.setCurrentPasscode("1234");
        return fingerprints;
    }

    @Test
    public void unlockWithFingerprint() {
        final ShadowFingerprintManager fingerprints = fingerprintDevice();
        final PINVerifyActivity verify = lockedAccounts();
        assertEquals("Confirm fingerprint to continue", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        fingerprints.authenticationFails();
        assertEquals("Authentication failed. Please try again.", ShadowToast.getTextOfLatestToast());
        fingerprints.authenticationSucceeds();
        // Runs the main looper so any work queued by the success callback is done before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isLoggedOut());
        assertTrue(verify.isFinishing());
    }

    @Test
    public void fiveFingerprintMissesLeaveThePasscode() {
        final ShadowFingerprintManager fingerprints = fingerprintDevice();
        final PINVerifyActivity verify = lockedAccounts();
        // Five failed reads in a row end the listening.
        for (int miss = 0; miss < 5; miss++) {
            fingerprints.authenticationFails();
        }
        assertEquals("Too many attempts. Please use passcode to continue.", ShadowToast.getTextOfLatestToast());
        // The listen was cancelled: a finger now unlocks nothing.
        assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds);
        assertTrue(app.isLoggedOut());
        // The passcode still unlocks after the fingerprint prompt gave up.
        type(verify, "1234");
        assertFalse(app.isLoggedOut());
    }

    @Test
    public void changePasscodeFromSettings() {
        config.setCurrentPasscode("1234");
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With a code stored, settings starts verification itself; the test takes that intent off
        // the queue without acting on it.
        assertEquals(PINVerifyActivity.class.getName(), next().getComponent().getClassName());
        AppTestSupport.clickPreference(settings, "change_passcode");
        // The change flow asks for the current code first, then starts setup, which then starts
        // confirm; each screen is opened from the intent the one before started.
        final PINChangeActivity change = open(PINChangeActivity.class, next());
        type(change, "1234");
        final PINSetupActivity setup = open(PINSetupActivity.class, next());
        type(setup, "5678");
        final PINConfirmActivity confirm = open(PINConfirmActivity.class, next());
        type(confirm, "5678");
        assertEquals("5678", config.getCurrentPasscode());
        // Confirm returns RESULT_OK to its caller, and the new code is already saved.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // A change goes back to the settings rather than on to another screen.
        assertNull(next());
    }

    /**
     * Both passcode entry screens count the misses down, also when the screen is left and opened
     * again, and wipe the passcode and accounts at the fifth.
     */
    @Test
    public void fiveMissesResetTheData() throws Exception {
        // Pass 0 uses the verify screen over the accounts list, pass 1 the change screen.
        for (int screen = 0; screen < 2; screen++) {
            config.setCurrentPasscode("1234");
            AppTestSupport.saveAccount("Lakeside", 0, "amy", "apple1");
            Activity entry = screen == 0 ? lockedAccounts()
                    : Robolectric.buildActivity(PINChangeActivity.class).setup().get();
            for (int miss = 0; miss < 4; miss++) {
                if (miss == 2) {
                    // A new screen of the same class replaces the old one after two misses; the
                    // countdown below must still reach one try left.
                    entry = Robolectric.buildActivity(entry.getClass()).setup().get();
                }
                type(entry, "9999");
            }
            // Four misses leave one try, and the code is still stored.
            assertEquals("Incorrect passcode. Please enter your correct passcode. You have 1 more attempt before your data will be reset.", label(entry));
            assertEquals("1234", config.getCurrentPasscode());
            type(entry, "9999");
            // The fifth miss clears the passcode and every account, starts district search and
            // finishes the screen.
            assertNull(config.getCurrentPasscode());
            assertTrue(config.getAllConnections().isEmpty());
            assertEquals(CompanyLocateActivity.class.getName(), next().getComponent().getClassName());
            assertTrue(entry.isFinishing());
        }
    }
}
