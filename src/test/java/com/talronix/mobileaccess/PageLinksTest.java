package com.talronix.mobileaccess;

import static com.talronix.mobileaccess.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.talronix.mobileaccess.business.SkyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18: the links of the district's pages, the back key and the web view's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    /** The screen or the outside action the activity started last. */
    private static String next(WebViewActivity screen) {
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void followSmsPageLinks() throws Exception {
        final WebViewActivity screen = openAccount(saveAccount("Lakeside", 0, "amy", "apple1")).get();
        assertTrue(clickLink(screen, "Email the district"));
        assertEquals(Intent.ACTION_SENDTO + " mailto:help@lakeside.example", next(screen));
        assertTrue(clickLink(screen, "Call the district"));
        assertEquals(Intent.ACTION_DIAL + " tel:608-555-0100", next(screen));
        assertTrue(clickLink(screen, "District website"));
        assertEquals(Intent.ACTION_VIEW + " https://www.lakeside.example/", next(screen));
        // The site's own pages load in the web view.
        assertFalse(clickLink(screen, "Home"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        assertTrue(clickLink(screen, "Edit account"));
        assertEquals(".CompanyCredentialsActivity", next(screen));
        assertTrue(clickLink(screen, "Delete account"));
        awaitAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(".ConnectionsActivity", awaitStarted(screen).getComponent().getShortClassName());
        assertTrue(new SkyConfig(screen).getAllConnections().isEmpty());
        assertTrue(clickLink(screen, "Accounts"));
        assertEquals(".ConnectionsActivity", next(screen));
        assertTrue(clickLink(screen, "Log out"));
        assertEquals(".ConnectionsActivity", next(screen));
        assertTrue(screen.isFinishing());
    }

    /** On a Qmlativ page, links to other hosts open outside and the site's sign-out link logs out. */
    @Test
    public void followQmlativPageLinks() throws Exception {
        final WebViewActivity screen = openAccount(saveAccount("Lakeside", 1, "carla", "cherry3")).get();
        assertTrue(clickLink(screen, "District website"));
        assertEquals(Intent.ACTION_VIEW + " https://www.lakeside.example/", next(screen));
        clickLink(screen, "Sign out");
        assertEquals(".ConnectionsActivity", next(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backKeyAndMenu() throws Exception {
        final WebViewActivity sms = openAccount(saveAccount("Lakeside", 0, "amy", "apple1")).get();
        sms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        sms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(sms.webView).getLastEvaluatedJavascript().contains("nativeNavigateBack"));
        assertFalse(sms.isFinishing());
        // The Toolbar is the action bar, and its menu holds the account's actions.
        assertNotNull(sms.getSupportActionBar());
        assertTrue(shadowOf(sms).clickMenuItem(R.id.webview_edit));
        assertEquals(".CompanyCredentialsActivity", next(sms));
        assertTrue(shadowOf(sms).clickMenuItem(R.id.webview_accounts));
        assertEquals(".ConnectionsActivity", next(sms));

        // On a Qmlativ page that has no way back of its own, back returns to the accounts.
        final WebViewActivity q = openAccount(saveAccount("Lakeside", 1, "carla", "cherry3")).get();
        q.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(q.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(".ConnectionsActivity", next(q));
    }
}
