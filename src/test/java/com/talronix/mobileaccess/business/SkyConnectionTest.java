/*
 * Checks that every field of an account survives a save and reload through SkyConfig, then a trip
 * through the Intent built for WebViewActivity, compared field by field. The second test covers
 * SkyConnection's URL rules. It checks how the STS URL comes from the URL path or from an
 * override. It also checks when updateUrlAndProduct reports a change and resets the system from
 * the shape of the new URL.
 */
package com.talronix.mobileaccess.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.talronix.mobileaccess.AppTestSupport;
import com.talronix.mobileaccess.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An account's hand-over between the directory, the database and the screens, and its URL rules. */
@RunWith(RobolectricTestRunner.class)
public class SkyConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Compares through getters only, so a field left out of this list could be lost in either step
     * without failing the test.
     */
    private static void assertSameAccount(SkyConnection expected, SkyConnection actual) {
        assertEquals(expected.getConnectionID(), actual.getConnectionID());
        assertEquals(expected.getConnectionName(), actual.getConnectionName());
        assertEquals(expected.getUserName(), actual.getUserName());
        assertEquals(expected.getPassword(), actual.getPassword());
        assertEquals(expected.getHostID(), actual.getHostID());
        assertEquals(expected.getHostType(), actual.getHostType());
        assertEquals(expected.getHostName(), actual.getHostName());
        assertEquals(expected.getUrlPath(), actual.getUrlPath());
        assertEquals(expected.getSystem(), actual.getSystem());
        assertEquals(expected.getStsUrl(), actual.getStsUrl());
        assertEquals(expected.getIsSSOLogin(), actual.getIsSSOLogin());
        assertEquals(expected.getSSOToken(), actual.getSSOToken());
        assertEquals(expected.getSSOTokenExpirationDate(), actual.getSSOTokenExpirationDate());
        assertEquals(expected.getUserID(), actual.getUserID());
        assertEquals(expected.getAuthenticationMethodID(), actual.getAuthenticationMethodID());
        // The push server knows the account by this identifier, wherever the account came from.
        assertEquals(expected.getConnectionIdentifier(), actual.getConnectionIdentifier());
    }

    @Test
    public void accountSurvivesDatabaseAndIntent() throws Exception {
        final SkyConnection dana = AppTestSupport.saveAccount("Prairie", "dana");
        dana.setPassword("date4");
        dana.setIsSSOLogin(true);
        dana.setSSOToken("t0k");
        dana.setSSOTokenExpirationDate("2030-01-01T00:00:00");
        dana.setUserID(501);
        dana.setAuthenticationMethodID(11);
        new SkyConfig(app).saveConnection(dana);

        final SkyConnection stored = new SkyConfig(app).getAllConnections().get(0);
        assertSameAccount(dana, stored);
        // HostURLType is checked separately because it is not among assertSameAccount's fields.
        assertEquals("student", stored.getHostURLType());
        // The intent trip starts from the stored copy, so the database step and the intent step
        // are both covered in sequence.
        assertSameAccount(stored, new SkyConnection(stored.getIntent(app, WebViewActivity.class)));
    }

    @Test
    public void movedUrlDecidesTheSystem() {
        // An empty intent gives a blank account to set fields on.
        final SkyConnection conn = new SkyConnection(new Intent());
        conn.setSystem("Qmlativ");
        conn.setUrlPath("https://q.example/district/");
        assertEquals("https://q.example/district/STS", conn.getStsUrl());
        conn.setStsOverrideUrl("https://sts.example/district");
        // The override replaces the derived URL whole.
        assertEquals("https://sts.example/district", conn.getStsUrl());

        // An empty URL and the current URL count as no change and return false.
        assertFalse(conn.updateUrlAndProduct(""));
        assertFalse(conn.updateUrlAndProduct("https://q.example/district/"));
        // A different URL returns true, keeps Qmlativ, and the STS URL is again derived from the
        // new path, so the earlier override no longer applies.
        assertTrue(conn.updateUrlAndProduct("https://q.example/moved/"));
        assertEquals("Qmlativ", conn.getSystem());
        assertEquals("https://q.example/moved/STS", conn.getStsUrl());

        // Each of these URL shapes marks an SMS 2.0 site. Each one is applied over a Qmlativ
        // system and must switch it. Every URL differs from the one before, so each call returns
        // true.
        final String[] smsUrls = {
                "https://s.example/scripts/wsisa.dll/home.w",
                "https://s.example/cgi-bin/cgiip.exe/home.w",
                "https://s.example/sms/WService=wsDistrict/home.w",
                "https://s.example/sms/skyportlogin.w",
                "https://s.example/sms/mobile.w",
        };
        for (String url : smsUrls) {
            conn.setSystem("Qmlativ");
            assertTrue(url, conn.updateUrlAndProduct(url));
            assertEquals(url, "SMS 2.0", conn.getSystem());
        }
        // The same URL still mends a system that does not fit it.
        conn.setSystem("Qmlativ");
        // After the loop the URL path already equals smsUrls[4], so this true comes from the
        // system change alone.
        assertTrue(conn.updateUrlAndProduct(smsUrls[4]));
        assertEquals("SMS 2.0", conn.getSystem());
        // A bare host has no path to tell the system by.
        assertTrue(conn.updateUrlAndProduct("https://q.example"));
        // The system was SMS 2.0 going in, so the bare host sets Qmlativ rather than keeping what
        // was there.
        assertEquals("Qmlativ", conn.getSystem());
    }
}
