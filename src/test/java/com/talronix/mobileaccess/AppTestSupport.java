package com.talronix.mobileaccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.service.mobileEndpoints.GetCompaniesByName;
import com.talronix.mobileaccess.stubs.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared test set-up: the stub servers on loopback, started once for the sandbox (the app's
 * directory URLs are read once per class load), and waiting on the app's background tasks.
 */
public final class AppTestSupport {
    private static StubServers server;

    private AppTestSupport() {
    }

    public static synchronized StubServers server() {
        if (server == null) {
            try {
                server = StubServers.start(0, "stubs/districts.json");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void await(BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another screen and returns that intent. */
    public static Intent awaitStarted(Activity activity) {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Taps the row of the preference with the given key in a settings screen's list. */
    public static void clickPreference(PreferenceActivity screen, String key) {
        final ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Saves an account for the first environment of the district the directory finds by name. */
    public static SkyConnection saveAccount(String district, String user) throws Exception {
        return saveAccount(district, 0, user, "");
    }

    /** Saves an account for the district's environment (its index in the directory) with a password. */
    public static SkyConnection saveAccount(String district, int environment, String user, String password) throws Exception {
        server();
        final SkyConnection conn = new SkyConnection(GetCompaniesByName.MakeRequest(district).get(0), environment);
        conn.setUserName(user);
        conn.setPassword(password);
        new SkyConfig(RuntimeEnvironment.getApplication()).saveConnection(conn);
        return conn;
    }

    /** Opens the account in WebViewActivity as a tap on the accounts list does. */
    public static ActivityController<WebViewActivity> startAccount(SkyConnection conn) {
        return Robolectric.buildActivity(WebViewActivity.class, conn.getIntent(RuntimeEnvironment.getApplication(), WebViewActivity.class)).setup();
    }

    /** Opens the account and waits for its first page. */
    public static ActivityController<WebViewActivity> openAccount(SkyConnection conn) {
        final ActivityController<WebViewActivity> screen = startAccount(conn);
        await(() -> shadowOf(screen.get().webView).getLastLoadDataWithBaseURL() != null);
        return screen;
    }

    /** Taps the link with this text on the web view's page: the URL goes to its WebViewClient. */
    public static boolean clickLink(WebViewActivity screen, String text) {
        final Matcher m = Pattern.compile("href=\"([^\"]*)\"[^>]*>" + text + "<")
                .matcher(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data);
        if (!m.find()) {
            throw new AssertionError("no link " + text);
        }
        return shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, m.group(1));
    }

    /** Waits for an alert (a dialog other than the progress dialog) and returns it. */
    public static AlertDialog awaitAlert() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Searches the directory by name, taps the first district and opens its product screen. */
    public static CompanyProductActivity openProducts(String district) {
        server();
        final Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, district);
        final CompanyLocateNameActivity found = Robolectric.buildActivity(CompanyLocateNameActivity.class, search).setup().get();
        await(() -> found.getListAdapter() != null);
        found.getListView().performItemClick(null, 0, 0);
        return Robolectric.buildActivity(CompanyProductActivity.class, awaitStarted(found)).setup().get();
    }
}
