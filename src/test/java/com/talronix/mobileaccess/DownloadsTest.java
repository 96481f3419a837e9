/*
 * Robolectric tests for how an account page hands files to the user: links clicked on the page,
 * the web view's download listener, the page's JavaScript AJAX helper, data: URLs, the upload file
 * chooser and the storage permission prompt. Each test starts from the account page that setUp
 * opens with write storage already granted. It drives the page or one of its callbacks, then calls
 * opened() to wait for the viewer chooser and read back the saved file's name, MIME type and
 * contents as one string. url() pulls a link out of the HTML last loaded into the web view, so a
 * test can keep or strip its session parameter.
 */
package com.talronix.mobileaccess;

import static com.talronix.mobileaccess.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.DownloadListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 19: attachment links, data: links, the web view's downloads, AJAX downloads and uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The account page under test, set in setUp; downloadQmlativAttachment replaces it with the
     * page of a second account type.
     */
    private WebViewActivity screen;

    @Before
    public void openAmysAccount() throws Exception {
        // Granted before the page opens, so downloads save at once instead of stopping at the
        // permission request that refusedStoragePermission covers by denying it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = openAccount(saveAccount("Lakeside", 0, "amy", "apple1")).get();
    }

    /** Waits for the saved file to be offered to a viewer: its name, type and text. */
    private String opened() throws IOException {
        // The started activity is a chooser whose EXTRA_INTENT is the VIEW intent for the saved
        // file; the chooser's title carries the file name after a fixed prefix.
        final Intent chooser = awaitStarted(screen), view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Joins name, type and the UTF-8 contents read through the content resolver with single
        // spaces, e.g. "ReportCard.txt text/plain ReportCard.txt...", so one startsWith or regex
        // checks all three.
        return chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString().replace("Select Application for ", "") + " " + view.getType()
                + " " + new String(screen.getContentResolver().openInputStream(view.getData()).readAllBytes(), "UTF-8");
    }

    private String url(String regex) {
        // Searches the HTML of the last loadDataWithBaseURL call and returns group 1; the test
        // fails when nothing matches.
        final Matcher m = Pattern.compile(regex).matcher(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data);
        assertTrue(m.find());
        return m.group(1);
    }

    private static String save(String name) throws IOException {
        // Saves a one-byte stream under the given name and returns only the final file name, which
        // is all the naming rules change.
        return WebViewActivity.downloadFile(name, new ByteArrayInputStream(new byte[1]), null).getName();
    }

    @Test
    public void downloadFromThePage() throws Exception {
        assertTrue(clickLink(screen, "Report card"));
        assertTrue(opened().startsWith("ReportCard.txt text/plain ReportCard.txt\r\nFor: Amy Adams"));
        assertTrue(clickLink(screen, "Add conferences to calendar"));
        assertTrue(opened().matches("(?s)download.ics text/calendar BEGIN:VCALENDAR.*SUMMARY:Conferences for Amy Adams.*"));

        final DownloadListener listener = shadowOf(screen.webView).getDownloadListener();
        // Same link through the listener: the earlier click already took "ReportCard.txt", so this
        // copy is saved as "ReportCard (1).txt" with the same contents.
        listener.onDownloadStart(url("href=\"([^\"]*ReportCard.txt)\""), "", "attachment", "text/plain", 0);
        assertTrue(opened().startsWith("ReportCard (1).txt text/plain ReportCard.txt"));
        // A file the server refuses is reported.
        listener.onDownloadStart(url("href=\"([^\"]*ReportCard.txt)\"").replaceAll("mfwSession=\\w+", ""), "", "attachment", "text/plain", 0);
        // Without mfwSession the server refuses the request, which shows as this alert rather than
        // a saved file.
        assertEquals("Talronix was unable to download the document at this time", shadowOf(awaitAlert()).getMessage());
        // Web files outside the district's mobile pages open in the browser.
        listener.onDownloadStart("https://www.lakeside.example/handbook.pdf", "", "attachment", "application/pdf", 0);
        // No file is saved here; the started intent is the VIEW intent itself, with the link's own
        // URL as its data.
        assertEquals(Uri.parse("https://www.lakeside.example/handbook.pdf"), awaitStarted(screen).getData());
    }

    @Test
    public void ajaxDownload() throws Exception {
        // The helper object the page reaches under the JavaScript name _androidAjaxHelper; send
        // takes an id, a method, a URL, two null arguments and the page's default file name.
        final AjaxHelperInterface helper = (AjaxHelperInterface) shadowOf(screen.webView).getJavascriptInterface("_androidAjaxHelper");
        // Group 1 is the first argument of the page's ajaxDownload call for Attendance.txt.
        final String attendance = url("ajaxDownload\\('([^']*)', 'Attendance.txt'\\)");
        // The answer's own file name wins over the page's default one.
        helper.send("dl1", "GET", attendance, null, null, "download.txt");
        assertTrue(opened().startsWith("Attendance.txt text/plain Attendance.txt\r\nFor: Amy Adams"));
        // Success is reported to the page by evaluating _androidAjaxReady with the same id.
        assertEquals("talronix.window._androidAjaxReady(\"dl1\");", shadowOf(screen.webView).getLastEvaluatedJavascript());

        helper.send("dl2", "GET", attendance.replaceAll("mfwSession=\\w+", ""), null, null, "Attendance.txt");
        assertEquals("Talronix was unable to download the document at this time", shadowOf(awaitAlert()).getMessage());
        // A failed request shows the alert and then calls _androidAjaxFail with its id.
        assertEquals("talronix.window._androidAjaxFail(\"dl2\");", shadowOf(screen.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void uploadAFile() {
        // A one-element holder, because the callback lambda cannot assign a local variable.
        final Uri[][] picked = new Uri[1][];
        // A true return means the activity took over the pick and will answer through the
        // callback.
        assertTrue(shadowOf(screen.webView).getWebChromeClient().onShowFileChooser(screen.webView, uris -> picked[0] = uris, null));
        final IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The activity starts a wrapper intent for a result, and the wrapped EXTRA_INTENT is the
        // GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        final Uri file = Uri.parse("content://documents/homework.pdf");
        // RESULT_OK with a data URI hands that single URI to the callback as a one-element array.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
        // A cancelled pick answers no files at all.
        shadowOf(screen.webView).getWebChromeClient().onShowFileChooser(screen.webView, uris -> picked[0] = uris, null);
        // Cancelled with no data intent: the callback receives null, not an empty array.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    /** A Qmlativ attachment is fetched with the page's session cookie. */
    @Test
    public void downloadQmlativAttachment() throws Exception {
        // Account type 1 of the same district; its links need the page's session cookie.
        screen = openAccount(saveAccount("Lakeside", 1, "carla", "cherry3")).get();
        assertTrue(clickLink(screen, "Schedule"));
        assertTrue(opened().startsWith("Schedule.txt text/plain Schedule.txt\r\nFor: Carla Cruz"));
    }

    /** Attachments and data: links ask for storage first; a refused or interrupted request saves nothing. */
    @Test
    public void refusedStoragePermission() {
        final String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        final String refused = "This app requires permission to write files to your device in order to download files.";
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(write);
        clickLink(screen, "Add conferences to calendar");
        assertEquals(write[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // An empty results array, as from an interrupted request, counts as refused.
        screen.onRequestPermissionsResult(0, write, new int[0]);
        assertEquals(refused, shadowOf(awaitAlert()).getMessage());
        // Clears the first alert so that awaitAlert below waits for the one from the second
        // refusal.
        ShadowAlertDialog.reset();
        clickLink(screen, "Report card");
        assertEquals(write[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // An explicit denial gives the same message.
        screen.onRequestPermissionsResult(0, write, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(refused, shadowOf(awaitAlert()).getMessage());
    }

    /** Folders are dropped from a name, and a taken name gets (1), (2)... before its last extension. */
    @Test
    public void uniqueDownloadNames() throws Exception {
        // Each call really saves a file, so later names collide with earlier ones: after this line
        // "c.tar.gz" is taken, and the next save gets " (1)" before the last dot only.
        assertEquals("c.tar.gz", save("a/b/c.tar.gz"));
        assertEquals("c.tar (1).gz", save("c.tar.gz"));
        // With no extension the counter goes at the end, as the next line shows.
        assertEquals("notes", save("notes"));
        assertEquals("notes (1)", save("notes"));
    }

    /**
     * A data: URL's payload is what follows its first comma; the web view's download names the
     * file and gives its type; an empty payload is refused.
     */
    @Test
    public void dataLinkSplit() throws Exception {
        final DownloadListener listener = shadowOf(screen.webView).getDownloadListener();
        // The filename in the content disposition names the file and the mimetype argument gives
        // its type; the text after the first comma is decoded as base64, as the ";base64" marker
        // in the URL requires.
        listener.onDownloadStart("data:;base64,aGVsbG8=", "", "attachment; filename=\"hello.txt\"", "text/plain", 0);
        assertEquals("hello.txt text/plain hello", opened());
        // Nothing follows the comma and the content disposition is null, so there is nothing to
        // save and the download alert appears.
        listener.onDownloadStart("data:text/plain;base64,", "", null, "text/plain", 0);
        assertEquals("Talronix was unable to download the document at this time", shadowOf(awaitAlert()).getMessage());
    }
}
