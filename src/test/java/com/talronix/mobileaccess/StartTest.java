/*
 * Checks where MainActivity routes on launch as the stored state grows: no account, then an
 * account without a passcode, then a passcode set. Each launch builds a new MainActivity, checks
 * that it finished itself and returns the intent it started. All steps share one database, the
 * preferences and the SkyTimer singleton. The order of steps is therefore part of the test,
 * because each later launch depends on what earlier launches and the accounts screen left behind.
 */
package com.talronix.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.business.SkyTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher's routing and its push token refresh. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Intent launch() {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).create().get();
        // The launcher only routes: it must finish after starting its one screen.
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launcherRoutesByWhatIsStored() throws Exception {
        // Clears the singleton's timer so that state from earlier in the run cannot change the
        // routing.
        SkyTimer.getInstance().clearTimer();
        final SkyApp app = (SkyApp) RuntimeEnvironment.getApplication();
        final SkyConfig config = new SkyConfig(app);
        assertEquals(CompanyLocateActivity.class.getName(), screen(launch()));

        final SkyConnection account = AppTestSupport.saveAccount("Lakeside", 0, "amy", "apple1");
        assertEquals(PINSetupActivity.class.getName(), screen(launch()));

        config.setCurrentPasscode("1234");
        final Intent list = launch();
        assertEquals(ConnectionsActivity.class.getName(), screen(list));
        final ConnectionsActivity accounts = Robolectric.buildActivity(ConnectionsActivity.class, list).setup().get();
        assertEquals(PINVerifyActivity.class.getName(), screen(shadowOf(accounts).getNextStartedActivity()));
        // The accounts screen asks for the PIN first and leaves the app marked logged out until it
        // is entered.
        assertTrue(app.isLoggedOut());

        // The accounts list asked the passcode-timing question, so the only account opens directly.
        final Intent only = launch();
        assertEquals(WebViewActivity.class.getName(), screen(only));
        // The intent carries the account, so a SkyConnection rebuilt from it gives back the saved
        // ID.
        assertEquals(account.getConnectionID(), new SkyConnection(only).getConnectionID());

        // The push token was fetched and kept for sending to the accounts.
        shadowOf(Looper.getMainLooper()).idle();
        final String token = PreferenceManager.getDefaultSharedPreferences(app).getString("fcmToken", null);
        assertNotNull(token);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
    }
}
