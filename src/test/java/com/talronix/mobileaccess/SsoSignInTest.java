/*
 * Walks the single sign-on add-account flow by tapping the first row of the product, role and
 * method lists until the SSO page's intent is started. The tests then act as the browser: they
 * post the page's forms over HTTP to the stub identity provider and STS. The STS reply's
 * ResponseJson field goes back through the web view client's onPageFinished and the pending
 * JavaScript callback, which is how the page passes the result to the app. Success is read from
 * the stored accounts and the started PIN setup screen. Failures are read from the message of the
 * started DialogActivity.
 */
package com.talronix.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.talronix.mobileaccess.business.MobileEndpointModel.AuthenticationRole;
import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 6 and 7: picking a role and SSO method, then the sign-in result on the SSO page. */
@RunWith(RobolectricTestRunner.class)
public class SsoSignInTest {

    private final SkyConfig config = new SkyConfig(RuntimeEnvironment.getApplication());

    private static <T extends SkyListActivity> T tapAndOpen(SkyListActivity screen, int row, Class<T> next) {
        // Row is passed as both position and id. The screen then starts its next activity, whose
        // intent is built and set up so that it loads its own list.
        screen.getListView().performItemClick(null, row, row);
        return Robolectric.buildActivity(next, AppTestSupport.awaitStarted(screen)).setup().get();
    }

    /** Prairie View's Student product > role Family > method "Family Google": the SSO page's intent. */
    private static Intent signInPage() {
        final AuthenticationRoleActivity roles = tapAndOpen(AppTestSupport.openProducts("Prairie"), 0, AuthenticationRoleActivity.class);
        assertEquals("Family", ((AuthenticationRole) roles.getListAdapter().getItem(0)).getName());
        final AuthenticationMethodActivity methods = tapAndOpen(roles, 0, AuthenticationMethodActivity.class);
        // Clicking the method row starts the SSO page itself, so its intent is returned without
        // being built.
        methods.getListView().performItemClick(null, 0, 0);
        return AppTestSupport.awaitStarted(methods);
    }

    private static WebView webView(Intent signInPage) {
        return Robolectric.buildActivity(SSOWebViewActivity.class, signInPage).setup().get().findViewById(R.id.sso_webview);
    }

    /** Posts the page's first form with its hidden fields and the typed ones; returns {action, page}. */
    private static String[] submit(String html, String... typed) throws Exception {
        // Only the first form's action is used, and the helper fails if the HTML has no such form.
        final Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(html);
        assertTrue(action.find());
        final StringBuilder form = new StringBuilder();
        // Every name/value pair anywhere in the HTML is sent, not only the first form's. Values
        // are unescaped before URL-encoding so entity-escaped characters reach the server as
        // themselves.
        final Matcher hidden = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            form.append(hidden.group(1)).append('=').append(URLEncoder.encode(unescape(hidden.group(2)), "UTF-8")).append('&');
        }
        // The typed arguments are name, value pairs. ("Login", "dana", "Password", "date4")
        // appends Login=dana&Password=date4&, and an odd count throws
        // ArrayIndexOutOfBoundsException. The trailing & stays on the body.
        for (int i = 0; i < typed.length; i += 2) {
            form.append(typed[i]).append('=').append(URLEncoder.encode(typed[i + 1], "UTF-8")).append('&');
        }
        // The action attribute is HTML-escaped (for example &amp; between query parameters), so it
        // is unescaped before it is opened as a URL.
        final String url = unescape(action.group(1));
        final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request. An error status throws IOException here and
        // fails the test.
        return new String[]{url, new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)};
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * Signs in at the identity provider as the user would on the page, then lets the page finish
     * loading the STS response and answers the app's script with the ResponseJson field.
     */
    private static JSONObject signIn(WebView web, String login, String password) throws Exception {
        // The page's own form leads to the login form and the credentials are posted to it. That
        // reply's form is then posted to the STS, whose answer holds ResponseJson.
        final String[] idp = submit(shadowOf(web).getLastLoadDataWithBaseURL().data);
        final String[] response = submit(submit(idp[1], "Login", login, "Password", password)[1]);
        final Matcher json = Pattern.compile("name=\"ResponseJson\" value=\"([^\"]*)\"").matcher(response[1]);
        assertTrue(json.find());
        // evaluateJavascript reports a string result as JSON text, so the field is quoted the same
        // way and the app must unquote it before parsing.
        finish(web, response[0], JSONObject.quote(unescape(json.group(1))));
        return new JSONObject(unescape(json.group(1)));
    }

    private static void finish(WebView web, String url, String scriptResult) {
        // The app evaluates its script only after onPageFinished, so the callback exists only then
        // and the order of these two calls matters.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(scriptResult);
    }

    private static String dialogMessage(WebView web) {
        // The page reports errors by starting DialogActivity, so the message is read from that
        // activity's view once it is built from the started intent.
        final Intent dialog = AppTestSupport.awaitStarted((SSOWebViewActivity) web.getContext());
        final DialogActivity shown = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        return ((TextView) shown.findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    public void pickRoleAndMethodOpensSsoPage() {
        final Intent page = signInPage();
        assertEquals(SSOWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(shadowOf(webView(page)).getLastLoadDataWithBaseURL().data.contains("/idp/login"));
    }

    @Test
    public void ssoSuccessSavesAccount() throws Exception {
        final WebView web = webView(signInPage());
        final JSONObject result = signIn(web, "dana", "date4");
        final SSOWebViewActivity page = (SSOWebViewActivity) web.getContext();
        assertEquals(PINSetupActivity.class.getName(), AppTestSupport.awaitStarted(page).getComponent().getClassName());
        // The add-account screens before it close on this result.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
        final SkyConnection saved = config.getAllConnections().get(0);
        assertTrue(saved.getIsSSOLogin());
        assertEquals(501, saved.getUserID());
        assertEquals(11, saved.getAuthenticationMethodID());
        assertEquals("Prairie View Schools", saved.getConnectionName());
        // The token kept is the one in ResponseJson, so the saved account is built from the STS
        // result.
        assertEquals(result.getString("Token"), saved.getSSOToken());
    }

    @Test
    public void ssoErrorOrJunkShowsMessage() throws Exception {
        final Intent page = signInPage();
        final WebView web = webView(page);
        // eli's sign-in completes at the STS, but its ResponseJson carries an error that the page
        // shows as given.
        signIn(web, "eli", "elder5");
        assertEquals("Your account is not linked to Family Google.", dialogMessage(web));

        final WebView other = webView(page);
        // A fresh page is finished straight at the STS response URL with a script result that is
        // plain text, not JSON, which brings the generic message.
        finish(other, AppTestSupport.server().getBaseUrl() + "/sts/prairieview/SSOAuthentication/AuthenticateMobileSAMLResponse", "\"Service Unavailable\"");
        assertEquals("There was an issue authenticating your credentials. Please try again.", dialogMessage(other));
        // Neither failure saves an account.
        assertTrue(config.getAllConnections().isEmpty());
    }
}
