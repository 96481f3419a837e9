package com.talronix.mobileaccess.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.webkit.WebView;
import android.widget.AdapterView;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.talronix.mobileaccess.AppTestSupport;
import com.talronix.mobileaccess.ConnectionsActivity;
import com.talronix.mobileaccess.NotificationPreferences;
import com.talronix.mobileaccess.R;
import com.talronix.mobileaccess.WebViewActivity;
import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.stubs.StubServers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 20 to 22: registering for notifications, pushed tokens and messages, deregistering. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The shared stub server. link() reads from it the token registered for an account identifier.
     */
    private final StubServers server = AppTestSupport.server();

    /** JobIntentService keeps its JobScheduler per service class in a static map: drop the last test's. */
    @Before
    public void forgetLastTestsScheduler() throws Exception {
        // Reads a private static field of the androidx class by reflection; if that field is not
        // there, setup fails with NoSuchFieldException.
        final Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    private SkyConnection account(String district, String user, String password) throws Exception {
        // Saves the account, then saves it again with the password the stub server checks for that
        // user.
        final SkyConnection conn = AppTestSupport.saveAccount(district, user);
        conn.setPassword(password);
        new SkyConfig(app).saveConnection(conn);
        return conn;
    }

    private String link(SkyConnection conn) {
        // Null when the server has no token for that account.
        return server.getDeviceLink(conn.getConnectionIdentifier());
    }

    /** Runs the token job the way JobScheduler would, once it is queued (the shadow drops work items). */
    private void runQueuedTokenJob(Intent work) {
        final JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Checks that the job was scheduled for the token service before it is run by hand.
        assertEquals(SendFCMtokenToServerService.class.getName(),
                jobs.getPendingJob(SendFCMtokenToServerService.JOB_ID).getService().getClassName());
        // Cancelling leaves nothing pending, so later getPendingJob checks see only new
        // scheduling.
        jobs.cancelAll();
        // onHandleWork runs on the test thread with the given work.
        Robolectric.buildService(SendFCMtokenToServerService.class).create().get().onHandleWork(work);
    }

    @Test
    public void registerDeviceFromPageLink() throws Exception {
        final SkyConnection amy = account("Lakeside", "amy", "apple1");
        // The page sends the token stored under TOKEN, so it must be there before the page opens.
        prefs.edit().putString(NotificationPreferences.TOKEN, "token-20").commit();
        final WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                amy.getIntent(app, WebViewActivity.class)).setup().get();
        final WebView web = page.findViewById(R.id.main_webview);
        // The page loads in the background, so the test waits until the web view has received it.
        AppTestSupport.await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("skyapp://registerdevice"));

        // Acts as a tap on the link: the client handles the custom scheme itself instead of
        // loading it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "skyapp://registerdevice");
        AppTestSupport.await(() -> shadowOf(web).getLastEvaluatedJavascript().contains("Registration Complete"));
        assertEquals("token-20", link(amy));
    }

    @Test
    public void newTokenIsSentToEverySmsAccount() throws Exception {
        final SkyConnection amy = account("Lakeside", "amy", "apple1");
        final SkyConnection fay = account("North", "fay", "fig6");
        final SkyConnection dana = account("Prairie", "dana", "date4");
        prefs.edit().putBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, true).commit();

        final Intent push = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-21");
        // startCommand delivers the NEW_TOKEN intent as the messaging service would receive it.
        // The token is then sent by the queued job run below.
        Robolectric.buildService(SkyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        runQueuedTokenJob(new Intent(app, SendFCMtokenToServerService.class));

        assertEquals("token-21", link(amy));
        assertEquals("token-21", link(fay));
        // dana's Prairie account is Qmlativ, so it is not sent the token.
        assertNull(link(dana));
        // The flag ends set after the token has reached every SMS account.
        assertTrue(prefs.getBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, false));
    }

    @Test
    public void messageShowsNotificationThatOpensItsAccount() throws Exception {
        account("Lakeside", "amy", "apple1");
        final SkyConnection fay = account("North", "fay", "fig6");
        // conn_identifier picks the saved account the message belongs to. With two accounts saved,
        // the notification must open fay's and not the first.
        final Intent push = new Intent().putExtra("conn_identifier", fay.getConnectionIdentifier())
                .putExtra("body", "Report cards are ready").putExtra("screen_code", "RC");
        Robolectric.buildService(SkyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        final List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Report cards are ready", shadowOf(shown.get(0)).getContentTitle());
        // getSavedIntent gives the intent wrapped in the PendingIntent, that is, what a tap on the
        // notification starts.
        final Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(fay.getConnectionID(), new SkyConnection(open).getConnectionID());
        assertEquals("RC", open.getStringExtra(SkyFirebaseMessagingService.SCREEN_CODE_EXTRA));
    }

    @Test
    public void deletingAccountDeregistersDevice() throws Exception {
        final SkyConnection amy = account("Lakeside", "amy", "apple1");
        prefs.edit().putString(NotificationPreferences.TOKEN, "token-22").commit();
        // An identifier extra limits the send to that one account.
        Robolectric.buildService(SendFCMtokenToServerService.class).create().get().onHandleWork(new Intent()
                .putExtra(SendFCMtokenToServerService.INTENT_EXTRA_CONN_ID, amy.getConnectionIdentifier()));
        assertEquals("token-22", link(amy));
        // One account's success does not mark the token as sent to all of them.
        assertFalse(prefs.getBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, false));

        final ConnectionsActivity list = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
        // Plays the Remove item of row 0's context menu, amy's account and the only one, by giving
        // the menu item that row's menu info.
        list.onContextItemSelected(new RoboMenuItem(R.id.remove_item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getListView(), 0, 0);
            }
        });
        // Removal asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the deletion's posted work start the deregistration service.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records started services without running them, so the service is built here
        // from the recorded intent.
        final Intent deregister = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DeregistrationIntentService.class, deregister).create().startCommand(0, 1);
        // Deregistration finishes in the background, so the test waits until the server drops the
        // link.
        AppTestSupport.await(() -> link(amy) == null);
        assertTrue(new SkyConfig(app).getAllConnections().isEmpty());
    }

    @Test
    public void startSendsOnlyChangedToken() throws Exception {
        final SkyConnection amy = account("Lakeside", "amy", "apple1");
        final Activity start = Robolectric.buildActivity(Activity.class).create().get();
        // The stored token differs from the one Firebase returns now, and the flag says it was
        // sent.
        prefs.edit().putString(NotificationPreferences.TOKEN, "old").putBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, true).commit();
        GooglePlayServices.checkAndSendNotifTokens(start);
        shadowOf(Looper.getMainLooper()).idle();
        // The changed token clears the flag and queues the token job that is run next.
        assertFalse(prefs.getBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, true));
        runQueuedTokenJob(new Intent());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), link(amy));

        // The stored token now matches, so the second check queues nothing.
        GooglePlayServices.checkAndSendNotifTokens(start);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(SendFCMtokenToServerService.JOB_ID));
    }

    @Test
    public void successResponseNeedsSuccessTrue() {
        // Spaces and line breaks around true are accepted.
        assertTrue(SendFCMtokenToServerService.isSuccessResponse("<response>\n  <success> true </success>\n</response>"));
        // False, an HTML error page and plain text all count as failure.
        assertFalse(SendFCMtokenToServerService.isSuccessResponse(
                "<response><success>False</success><errors><error id=\"1\">Invalid login</error></errors></response>"));
        assertFalse(SendFCMtokenToServerService.isSuccessResponse("<html><body>Not Found</body></html>"));
        assertFalse(SendFCMtokenToServerService.isSuccessResponse("Service Unavailable"));
    }
}
