/*
 * Robolectric tests for accounts whose page is signed into through an STS session, with either a
 * password or an SSO token. Each test saves an account, opens its page against the shared server,
 * and checks the loaded HTML, the activity's stsCookie and qCookie fields and the web view cookie
 * store. checkPageAndSession also cycles the activity through stop and restart to see that a live
 * session is kept and an ended one renewed. The SSO helper signs in by hand with post() and
 * field() before saving the token on the account. The last test runs QMobileSignIn against a small
 * local HTTP server to check which cookie it keeps.
 */
package com.talronix.mobileaccess;

import static com.talronix.mobileaccess.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;
import com.talronix.mobileaccess.business.MobileEndpointModel.UserCredentials;
import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.service.mobileEndpoints.QMobileSignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap.SimpleEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 17: a "Qmlativ" account with a password or an SSO token, the session check on return, SSO re-login.
 */
@RunWith(RobolectricTestRunner.class)
public class QmlativAccountTest {

    /** A form post as the browser makes it. */
    private static String post(String url, String cookie, String form) throws Exception {
        // setDoOutput makes the request a POST, and the form body is sent as given, with the given
        // Cookie header.
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // Reading the input stream sends the request; a status of 400 or more throws an
        // IOException instead.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    private static String field(String html, String name) {
        // Matches an input by its exact name followed by its value, and turns &quot; back into
        // quotes so that JSON values parse.
        final Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(m.find());
        return m.group(1).replace("&quot;", "\"");
    }

    /** Dana's SSO account, signed in at the stand-in identity provider as SSOWebViewActivity's pages do. */
    private static SkyConnection danaSso() throws Exception {
        // Saved with an empty password; the SSO token set below is used to sign in instead.
        final SkyConnection dana = saveAccount("Prairie View", 0, "dana", "");
        // The return URL where the identity provider's SAML answer is posted.
        final String acs = server().getBaseUrl() + "/sts/prairieview/SSOAuthentication/AuthenticateMobileSAMLResponse";
        // The login answers with a form whose SAMLResponse field is meant for that return URL.
        final String saml = field(post(server().getBaseUrl() + "/idp/login", null,
                "Login=dana&Password=date4&AuthenticationMethodID=11&ReturnUrl=" + URLEncoder.encode(acs, "UTF-8")), "SAMLResponse");
        // Posting the SAML answer returns a form whose ResponseJson field carries Token and
        // UserID.
        final JSONObject json = new JSONObject(field(post(acs, null, "SAMLResponse=" + URLEncoder.encode(saml, "UTF-8")), "ResponseJson"));
        dana.setIsSSOLogin(true);
        dana.setSSOToken(json.getString("Token"));
        dana.setUserID(json.getInt("UserID"));
        dana.setAuthenticationMethodID(11);
        // Saved again so the stored account holds the SSO fields before its page opens.
        new SkyConfig(RuntimeEnvironment.getApplication()).saveConnection(dana);
        return dana;
    }

    private static LoadDataWithBaseURL page(WebViewActivity screen) {
        return shadowOf(screen.webView).getLastLoadDataWithBaseURL();
    }

    /**
     * The page and its cookies (the STS cookie loses its attributes, the page's loses "STS"); on
     * return to the app a live session stays and an ended one is signed in again.
     */
    private static void checkPageAndSession(ActivityController<WebViewActivity> controller, String home, String name) throws Exception {
        final WebViewActivity screen = controller.get();
        final LoadDataWithBaseURL first = page(screen);
        // stsCookie holds name=value, e.g. "STSSessionID=ab12"; substring(3) drops "STS", so the
        // web view's cookie for the home URL is "SessionID=ab12".
        final String session = screen.stsCookie;
        assertTrue(first.baseUrl.endsWith(home) && first.data.contains("<h1>" + name + "</h1>"));
        assertTrue(session.matches("STSSessionID=\\w+"));
        assertEquals(session.substring(3), CookieManager.getInstance().getCookie(home));

        // Leaving the app and coming back starts the session check.
        controller.pause().stop().restart().start().resume();
        final boolean[] checked = {false};
        // AsyncTasks run one at a time, so this one ends after the session check.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                checked[0] = true;
            }
        }.execute();
        // Waits for the marker task, so the session check has finished before the assertions.
        await(() -> checked[0]);
        assertEquals(session, screen.stsCookie);
        // The same page object means nothing was reloaded.
        assertSame(first, page(screen));

        // A post to Session/SignIn with the current cookie ends the server session.
        post(home.replace("Home", "Session/SignIn"), CookieManager.getInstance().getCookie(home), "");
        controller.pause().stop().restart().start().resume();
        // The next return finds the session ended, signs in again and loads a new page.
        await(() -> page(screen) != first);
        assertNotEquals(session, screen.stsCookie);
        assertEquals(screen.stsCookie.substring(3), CookieManager.getInstance().getCookie(home));
        // Downloads carry the new session too.
        assertEquals(screen.stsCookie.substring(3), screen.qCookie);
    }

    @Test
    public void openQmlativAccountWithPassword() throws Exception {
        checkPageAndSession(openAccount(saveAccount("Lakeside", 1, "carla", "cherry3")), server().getBaseUrl() + "/q/lakeside/Home", "Carla Cruz");
    }

    @Test
    public void openQmlativAccountWithSsoToken() throws Exception {
        checkPageAndSession(openAccount(danaSso()), server().getBaseUrl() + "/q/prairieview/Home", "Dana Diaz");
    }

    /** A password account whose password was lost asks for it again, with no page behind it. */
    @Test
    public void accountWithoutPasswordAsksForIt() throws Exception {
        final WebViewActivity screen = startAccount(saveAccount("Lakeside", 1, "carla", "")).get();
        final AlertDialog alert = awaitAlert();
        assertEquals("Action Required", shadowOf(alert).getTitle());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(CompanyCredentialsActivity.class.getName(), awaitStarted(screen).getComponent().getClassName());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A refused token: the user is asked to sign in again, which opens the district's SSO page. */
    @Test
    public void refusedSsoTokenAsksForSsoSignIn() throws Exception {
        final SkyConnection dana = danaSso();
        // Changed only on the object passed to startAccount; the server refuses this token.
        dana.setSSOToken("expired");
        final WebViewActivity screen = startAccount(dana).get();
        final AlertDialog alert = awaitAlert();
        assertEquals("Your session is no longer valid. Please login again to continue.", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent sso = awaitStarted(screen);
        assertEquals(SSOWebViewActivity.class.getName(), sso.getComponent().getClassName());
        // The SSO screen is given HTML to load that points at the identity provider's login.
        assertTrue(sso.getStringExtra("loadHtml").contains("/idp/login"));
        assertTrue(screen.isFinishing());
    }

    /** QMobileSignIn keeps the first Set-Cookie that holds SessionID; without one the sign-in fails. */
    @Test
    public void signInPicksTheSessionIdCookie() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        final HttpServer sts = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every answer sets an unrelated cookie first, and only /ok paths add two SessionID
        // cookies after it, so the expected one is the first containing SessionID, not the first
        // cookie.
        sts.createContext("/", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "theme=dark");
            if (ex.getRequestURI().getPath().startsWith("/ok")) {
                ex.getResponseHeaders().add("Set-Cookie", "STSSessionID=abc; path=/; HttpOnly");
                ex.getResponseHeaders().add("Set-Cookie", "OtherSessionID=def");
            }
            // Length 4 matches the "Home" body.
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("Home".getBytes());
            ex.close();
        });
        sts.start();
        final String base = "http://" + sts.getAddress().getAddress().getHostAddress() + ":" + sts.getAddress().getPort();
        final UserCredentials carla = new UserCredentials("carla", "cherry3");
        // On success: true, with the response body and the full Set-Cookie value including its
        // attributes.
        assertEquals(new SimpleEntry<>(true, new SimpleEntry<>("Home", "STSSessionID=abc; path=/; HttpOnly")), QMobileSignIn.MakeRequest(carla, base + "/ok"));
        // Without a SessionID cookie: false, with the status code as text and an empty cookie.
        assertEquals(new SimpleEntry<>(false, new SimpleEntry<>("200", "")), QMobileSignIn.MakeRequest(carla, base + "/none"));
        // stop(0) closes the server without waiting.
        sts.stop(0);
    }
}
