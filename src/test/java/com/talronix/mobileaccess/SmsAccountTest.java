/*
 * Drives saved SMS 2.0 accounts through the account screen against the stub servers and checks
 * what its web view is given. The page helper saves an account, opens it and returns the web
 * view's last loaded HTML with its base URL. Each test can then check both where the app signed in
 * and whose page came back. The login-error test follows the alert's positive button to see which
 * screens start next. The moved-district test also reads the stored account back to check that the
 * new URL was kept.
 */
package com.talronix.mobileaccess;

import static com.talronix.mobileaccess.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talronix.mobileaccess.business.SkyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/**
 * Job 16: opening an "SMS 2.0" account (LoadTask), its login errors and a district that moved.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsAccountTest {

    /**
     * Waits on the future from openAccount, then reads the shadow web view's last
     * loadDataWithBaseURL call. The environment argument goes to saveAccount as given.
     */
    private static LoadDataWithBaseURL page(String district, int environment, String user, String password) throws Exception {
        return shadowOf(openAccount(saveAccount(district, environment, user, password)).get().webView).getLastLoadDataWithBaseURL();
    }

    @Test
    public void openSmsAccount() throws Exception {
        final LoadDataWithBaseURL page = page("Lakeside", 0, "amy", "apple1");
        // Lakeside is reached at skymobile.w and North Ridge below at mobilelogin.w, so the two
        // tests cover both sign-in pages.
        assertTrue(page.baseUrl.endsWith("/WService=wsLakeside/skymobile.w"));
        assertTrue(page.data.contains("<h1>Amy Adams</h1>"));
    }

    @Test
    public void olderSiteSignsInThroughMobileLogin() throws Exception {
        final LoadDataWithBaseURL page = page("North Ridge", 0, "fay", "fig6");
        assertTrue(page.baseUrl.endsWith("/WService=wsNorthRidge/mobilelogin.w"));
        assertTrue(page.data.contains("<h1>Fay Foster</h1>"));
    }

    /** The district's message is shown; one about the password then opens the edit screen over the list. */
    @Test
    public void loginErrorsShowTheMessage() throws Exception {
        WebViewActivity screen = startAccount(saveAccount("Lakeside", 0, "amy", "wrong")).get();
        AlertDialog alert = awaitAlert();
        assertEquals("We are unable to validate your login or password. Please try again.", shadowOf(alert).getMessage());
        // For a password message the positive button starts the credentials editor first, and the
        // accounts list is the next started intent after it.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(CompanyCredentialsActivity.class.getName(), awaitStarted(screen).getComponent().getClassName());
        assertEquals(ConnectionsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // This is a second account in the same test. Its message is not about the password, so
        // only the accounts list opens and nothing is started after it.
        screen = startAccount(saveAccount("North Ridge", 1, "gus", "grape7")).get();
        alert = awaitAlert();
        assertEquals("Talronix Mobile is currently disabled by your district.", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ConnectionsActivity.class.getName(), awaitStarted(screen).getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Riverbend's listed URL answers 404: the company-URL service gives its new one, which is saved and used. */
    @Test
    public void movedDistrictIsFoundAgain() throws Exception {
        final LoadDataWithBaseURL page = page("Riverbend", 0, "hal", "hazel8");
        assertTrue(page.baseUrl.contains("/sms/riverbend/scripts/"));
        assertTrue(page.data.contains("<h1>Hal Hill</h1>"));
        // The saved URL path is the page's base URL with skymobile.w swapped for fwmenu01.w. Entry
        // 0 is Riverbend's account, since page saves the only account in this test.
        assertEquals(page.baseUrl.replace("skymobile.w", "fwmenu01.w"), new SkyConfig(RuntimeEnvironment.getApplication()).getAllConnections().get(0).getUrlPath());
    }
}
