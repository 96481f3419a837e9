/*
 * Hosts a WebView screen for one saved connection. A background task signs in with the
 * connection's stored credentials, Volley fetches the start page, and the returned HTML is loaded
 * into the WebView. Links the page tries to open are routed by the connection's system value to
 * smsShouldOverrideUrlLoading or qShouldOverrideUrlLoading, which turn app links, mail, phone and
 * outside links into intents and send attachments down the download path. Every download passes
 * checkDownloadFile, which keeps its callback in gDownloadCallback until storage permission is
 * known; a download task then writes to the public Downloads folder and openFileResponse registers
 * and opens the file. Sign-in cookies live in stsCookie and qCookie and are pushed into the shared
 * CookieManager, and the single dialog field is the progress indicator that every task and
 * callback shows and dismisses.
 */
package com.talronix.mobileaccess;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;
import com.talronix.mobileaccess.business.DeviceFCMToken;
import com.talronix.mobileaccess.business.DeviceName;
import com.talronix.mobileaccess.business.MobileEndpointModel.MobileSignIn;
import com.talronix.mobileaccess.business.MobileEndpointModel.SSOCredentials;
import com.talronix.mobileaccess.business.MobileEndpointModel.UserCredentials;
import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.business.SkyCredential;
import com.talronix.mobileaccess.business.SkyError;
import com.talronix.mobileaccess.business.SkyPinScreenManager;
import com.talronix.mobileaccess.service.CheckCompanyCredentialService;
import com.talronix.mobileaccess.service.CheckCompanyURLService;
import com.talronix.mobileaccess.service.SendFCMtokenToServerService;
import com.talronix.mobileaccess.service.mobileEndpoints.CheckSSOSessionActivity;
import com.talronix.mobileaccess.service.mobileEndpoints.CheckSessionActivity;
import com.talronix.mobileaccess.service.mobileEndpoints.CheckUserCredentials;
import com.talronix.mobileaccess.service.mobileEndpoints.QMobileSignIn;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;

/**
 * Implements the permission-result callback so that the answer to requestDownloadPermission
 * arrives in onRequestPermissionsResult below.
 */
public class WebViewActivity extends SkyActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are passed to the superclass unchanged.
     */
    final static private int REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * Holds the callback of the most recent checkDownloadFile call. The permission answer arrives
     * later, so a second download request made before that answer replaces the first callback and
     * only the later download runs.
     */
    private CheckDownloadCallback gDownloadCallback;
    /**
     * Keeps the bridge object that configureWebview registers with the page under the name
     * _androidAjaxHelper.
     */
    private AjaxHelperInterface mAjaxHelper;

    /**
     * Timeout in milliseconds given to every Volley request here: 45000 ms, so each request waits
     * at most 45 seconds.
     */
    final int REQUEST_TIMEOUT = 45000;
    /**
     * Zero retries, so together with the timeout above each Volley request is sent exactly once.
     */
    final int MAX_REQUEST_RETRIES = 0;

    private static final String TAG = "WebActivity";

    /**
     * Request code for the file chooser; it differs from EDIT_ACTIVITY_REQUEST_CODE (1) so
     * onActivityResult can tell the two results apart.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    /**
     * The page's pending file-chooser callback, set in onShowFileChooser and answered and cleared
     * in onActivityResult; it is null whenever no chooser is open.
     */
    private ValueCallback<Uri[]> mUploadMessage;

    /**
     * Random identifier regenerated on every onCreate and sent as the device identifier in every
     * sign-in and session-check credential built by the tasks below.
     */
    private static String uniqueID;

    /**
     * The process-wide CookieManager instance; the sign-in tasks clear it and then set the session
     * cookie for the start page link.
     */
    private CookieManager mCookieManager;
    /**
     * Set to the start page link after each sign-in or session renewal that produces one.
     */
    String mUrl;

    /**
     * Session cookie text from the last sign-in with the path and HttpOnly suffix removed;
     * CheckSession and CheckSSOSession send it to ask whether the session is still valid.
     */
    String stsCookie;
    /**
     * Cookie derived from stsCookie by removing marker text; it is the cookie set in the
     * CookieManager and sent by DownloadTask on the system that uses POST downloads.
     */
    String qCookie;
    /**
     * Request code for the credentials editor; a RESULT_OK answer makes this screen finish with
     * RESULT_OK too.
     */
    private final int EDIT_ACTIVITY_REQUEST_CODE = 1;

    /**
     * Built from the launching intent in configureActivity; nearly every method reads it, so it
     * must be set before anything else in onCreate uses it.
     */
    SkyConnection skyConnection;

    /**
     * Shared progress dialog, replaced whenever a new ProgressDialog is shown. The login tasks set
     * it in onPreExecute before the first page loads, which the page client relies on when it
     * calls isShowing.
     */
    ProgressDialog dialog;
    /**
     * Null until configureWebview runs and again after onDestroy; the lifecycle methods and late
     * callbacks check for null before using it.
     */
    WebView webView;
    /**
     * One queue for this screen's requests, started on first use and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Set in onPause and cleared by onResume once the session has been rechecked, so the check
     * runs once per return from the background and not on the first resume after onCreate.
     */
    boolean appWasInBackground = false;

    /**
     * Continuation for a download that needs storage permission; exactly one method is called once
     * the permission is known, or none when checkDownloadFile hands the link to an outside viewer.
     */
    public interface CheckDownloadCallback {
        void gotPermission();
        void rejectedPermission();
    }

    /**
     * Page client that shows loading progress, turns load failures into blocking dialogs and
     * decides which navigations the app handles itself.
     */
    private class SkyWebViewClient extends WebViewClient {
        WebViewActivity context;

        private SkyWebViewClient(WebViewActivity context) {
            this.context = context;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Pages whose URL contains /skymobile load without the progress dialog; for any other
            // URL the current dialog is reused if visible, otherwise a new one replaces the field.
            if (!url.contains("/skymobile")) {
                if (context.dialog.isShowing()) {
                    context.dialog.setMessage("Loading, Please wait...");
                } else {
                    context.dialog = ProgressDialog.show(context, "", "Loading, Please wait...", true);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Makes the WebView visible after the first page finishes, whatever its starting
            // visibility.
            if (context.webView.getVisibility() != View.VISIBLE)
                context.webView.setVisibility(View.VISIBLE);
            // The dismissal is posted to the UI thread and any exception is only printed, so a
            // dialog whose window has already gone cannot crash the page callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismissDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
            // Cancelling the handler stops the load, so a page with a certificate error is never
            // shown; the only way out of the dialog is back to the connections list.
            handler.cancel();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The primary error code is turned into a readable name by getSSLErrorDesc and placed
            // inside the message.
            String message = String.format("Talronix has stopped loading the requested page because of an SSL error(%s). Please report this message to your district if it continues to happen", getSSLErrorDesc(error.getPrimaryError()));

            builder.setTitle("SSL Error");
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showHome();
                }
            });

            builder.create();
            builder.show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String message = "An unknown error occurred while trying to open that page. Please login and try again. \n\n XWalkResourceClientError";

            // Host lookup, connect, timeout and I/O failures share the connection message, a
            // missing file gets its own text, and every other code keeps the generic message set
            // above; for example ERROR_TIMEOUT shows the connection message.
            switch (errorCode) {
                case WebViewClient.ERROR_HOST_LOOKUP:// host lookup failed
                case WebViewClient.ERROR_CONNECT:   // failed to connect
                case WebViewClient.ERROR_TIMEOUT:   // operation timed out
                case WebViewClient.ERROR_IO:        // failed reading or writing
                    message = "Opening that page failed. Please check your internet connection and try again.";
                    break;
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                    message = "We couldn't find that page. Please login and try again.";
            }

            builder.setTitle("Loading Error");
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showHome();
                }
            });

            builder.create().show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request overload forwards the URL string to the older overload, so navigation on
            // every API level takes the same routing.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any system value other than the one compared here, ignoring case, is routed to
            // qShouldOverrideUrlLoading.
            if (skyConnection.getSystem().equalsIgnoreCase("SMS 2.0")) {
                return smsShouldOverrideUrlLoading(view, url);
            } else {
                return qShouldOverrideUrlLoading(view, url);
            }
        }

        /**
         * Runs the page's mfw.loading(false, "") to hide its loading indicator; the returned value
         * is ignored.
         */
        private void dismissRegistering() {
            context.webView.evaluateJavascript("(function(){" +
                    "return mfw.loading(false,\"\");" +
                    "})();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }

        /**
         * Returns true when the app handled the URL itself and the WebView must not load it, and
         * false when the WebView should load it as usual.
         */
        private boolean smsShouldOverrideUrlLoading(WebView view, String url) {
            boolean rc = false;

            if (url.startsWith("skyapp://")) {
                if (url.contains("//accounts")) {
                    showHome();
                } else if (url.contains("//edit")) {
                    showEdit();
                } else if (url.contains("//delete")) {
                    showDelete();
                } else if (url.contains("//exit")) {
                    logout();
                }else if (url.contains("//logout")) {
                    logout();
                }
                else if (url.contains("//registerdevice")) {
                    // Shows the page's Registering indicator; its callback runs as soon as that
                    // script returns and hides the indicator again, while the registration result
                    // arrives later through showWebCompletePrompt.
                    context.webView.evaluateJavascript("(function(){" +
                            "return mfw.loading(true,\"Registering...\");" +
                            "})();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            dismissRegistering();
                        }
                    });
                    CheckTokenAndRegisterNotif(context);
                }
                rc = true;
            } else if (url.startsWith("mailto:")) {
                // Mail links go to an ACTION_SENDTO intent; when no app can take it,
                // showAlertDialog explains this and also dismisses the progress dialog.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(emailIntent);
                } catch(ActivityNotFoundException anfe) {
                    showAlertDialog("We couldn't find any programs to open send an email with. Please install one then try this again.", context);
                }
                rc = true;
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try{
                    startActivity(intent);
                } catch(ActivityNotFoundException anfe) {
                    showAlertDialog("We couldn't find any programs make a phone call with.", context);
                }
                rc = true;
            } else {
                Uri parsedUri = Uri.parse(url);
                // A URL without a query gives an empty string, so the substring tests below simply
                // fail instead of throwing.
                String query = (parsedUri.getQuery() != null) ? parsedUri.getQuery() : "";

                // Matched as a substring anywhere in the query; for example a=1&mfwOpenExternal=1
                // opens the URL in an outside viewer.
                if (query.contains("mfwOpenExternal")) {
                    Intent noWebIntent = new Intent(Intent.ACTION_VIEW, parsedUri);
                    startActivity(noWebIntent);

                    rc = true;
                } else if (query.contains("mfwOpenAttachment")) {
                    // The download dialog is shown before the permission check; if permission is
                    // refused, the alert raised in onRequestPermissionsResult dismisses it.
                    if (!context.dialog.isShowing()) {
                        context.dialog = ProgressDialog.show(context, "", "Downloading...", true);
                    } else {
                        context.dialog.setMessage("Downloading...");
                    }

                    checkDownloadFile(view, parsedUri.toString(), new CheckDownloadCallback() {
                        @Override
                        public void gotPermission() {
                            // The full original URL is downloaded, so doDownloadFile picks the
                            // data, blob or HTTP route from its prefix.
                            doDownloadFile(url);
                        }

                        @Override
                        public void rejectedPermission() {

                        }
                    });
                    rc = true;
                } else if ("data".equalsIgnoreCase(parsedUri.getScheme())) {
                    if(!context.dialog.isShowing()) {
                        context.dialog = ProgressDialog.show(context, "", "Downloading...", true);
                    } else {
                        context.dialog.setMessage("Downloading...");
                    }
                    String strUrl = parsedUri.toString();
                    // Takes the text between the first and second commas as the payload and the
                    // text between the first colon and first semicolon as the MIME type;
                    // data:text/calendar;base64,XYZ gives text/calendar and XYZ. A URL without a
                    // comma throws here.
                    final String dataUrl = strUrl.split(",")[1];
                    final String mime = strUrl.substring(strUrl.indexOf(":")+1, strUrl.indexOf(";"));
                    // Only two parameters are passed, so DataUriTask picks the file name itself.
                    // Like an attachment, it is saved only once storage permission is granted.
                    checkDownloadFile(view, strUrl, new CheckDownloadCallback() {
                        @Override
                        public void gotPermission() {
                            new DataUriTask(context).execute(dataUrl, mime);
                        }

                        @Override
                        public void rejectedPermission() {

                        }
                    });
                    rc = true;
                } else if (url.startsWith("http")) {
                    if (!url.contains("/skymobile")) {
                        Intent externalIntent = new Intent(Intent.ACTION_VIEW, parsedUri);
                        startActivity(externalIntent);
                        rc = true;
                    }
                }
            }

            return rc;
        }

        /**
         * Handles navigation for the other systems. A URL that java.net.URL cannot parse is only
         * logged and returns false, so the WebView loads it itself.
         */
        private boolean qShouldOverrideUrlLoading(WebView view, String url) {
            URL completeURL = null;
            try {
                completeURL = new URL(url);
            } catch (MalformedURLException e) {
                Log.e("Malformed URL", e.toString());
            }

            boolean rc = false;

            if (completeURL != null) {
                Uri parsedUri = Uri.parse(url);
                String query = (parsedUri.getQuery() != null) ? parsedUri.getQuery() : "";

                // After the attachment branch the checks below still run on the same URL, so a
                // sign-in link or an outside host is handled even when it also asked for an
                // attachment.
                if (query.contains("mfwOpenAttachment")) {
                    if (!context.dialog.isShowing()) {
                        context.dialog = ProgressDialog.show(context, "", "Downloading...", true);
                    } else {
                        context.dialog.setMessage("Downloading...");
                    }

                    checkDownloadFile(view, parsedUri.toString(), new CheckDownloadCallback() {
                        @Override
                        public void gotPermission() {
                            doDownloadFile(url);
                        }

                        @Override
                        public void rejectedPermission() {

                        }
                    });
                    rc = true;
                }

                // A URL containing either sign-in path, ignoring case, means the device was signed
                // out and triggers the inherited logout; the host test uses plain substring
                // containment, so a host found anywhere in the saved URL path counts as internal.
                if (StringUtils.containsIgnoreCase(url, "Security/SignIn") || StringUtils.containsIgnoreCase(url, "Session/SignIn")) {
                    // Device has been Signed Out
                    context.logout();
                } else if (!skyConnection.getUrlPath().contains(completeURL.getHost())) {
                    // External URL link
                    Intent externalIntent = new Intent(Intent.ACTION_VIEW, parsedUri);
                    startActivity(externalIntent);
                    rc = true;
                }
            }

            return rc;
        }

        /**
         * Maps SslError primary codes to their constant names; any code not listed yields
         * SSL_UNKNOWN_ERROR.
         */
        private String getSSLErrorDesc(int SSLErrorInt) {
            String errorDesc = "SSL_UNKNOWN_ERROR";
            switch (SSLErrorInt) {
                case SslError.SSL_NOTYETVALID:
                    errorDesc = "SSL_NOTYETVALID"; //The certificate is not yet valid..
                    break;
                case SslError.SSL_EXPIRED:
                    errorDesc = "SSL_EXPIRED"; //The certificate has expired.
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorDesc = "SSL_IDMISMATCH"; //Hostname mismatch.
                    break;
                case SslError.SSL_UNTRUSTED:
                    errorDesc = "SSL_UNTRUSTED"; //The certificate authority is not trusted.
                    break;
                case SslError.SSL_DATE_INVALID:
                    errorDesc = "SSL_DATE_INVALID"; //The date of the certificate is invalid.
                    break;
                case SslError.SSL_INVALID:
                    errorDesc = "SSL_INVALID"; //A generic error occurred.
            }

            return errorDesc;
        }
    }

    /**
     * Chrome client whose only job is to answer the page's file inputs with a system chooser.
     */
    class SkyChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Keeping the callback and returning true commits the app to answering it;
            // onActivityResult delivers the chosen file or null.
            mUploadMessage = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is offered and the accept types in fileChooserParams are not
            // consulted.
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
            return true;
        }

    }

    /**
     * Static listener holding an explicit activity reference; it handles downloads the WebView
     * itself starts, as opposed to links intercepted by the page client.
     */
    private static class SkyDownloadListener implements DownloadListener {
        private final WebViewActivity _context;

        SkyDownloadListener(WebViewActivity context) {
            this._context = context;
        }

        @Override
        public void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimeType, long contentLength) {
            // Blob URLs are not fetched; the error FileResponse makes openFileResponse show the
            // standard failure alert.
            if (url.startsWith("blob:")) {
                _context.openFileResponse(new FileResponse(null, null, "Talronix was unable to download the document at this time"));
                return;
            }
            _context.checkDownloadFile(_context.webView, url, new CheckDownloadCallback() {
                @Override
                public void gotPermission() {
                    // The file name is guessed from the URL, Content-Disposition and MIME type at
                    // the moment permission is confirmed.
                    final String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    _context.doDownloadFile(url, mimeType, filename);
                }

                @Override
                public void rejectedPermission() {

                }
            });
        }
    }

    /**
     * Copies a stream into a newly claimed, uniquely named file in the public Downloads folder.
     * Returns the file, or null when the task was cancelled mid-copy, and throws IOException with
     * a text meant for the user on every failure.
     */
    public static File downloadFile(String filename, InputStream downloadStream, AsyncTask<?,?,?> task) throws IOException {
        final int BUFFER_SIZE = 1024 * 4;

        // These file names are treated as server error replies and rejected before anything is
        // written; these exceptions are thrown outside the try below, so their own texts reach the
        // caller unchanged.
        if ("Security Error".equalsIgnoreCase(filename)) {
            throw new IOException("You are not authorized to view this file.");
        } else if ("File Not Found".equalsIgnoreCase(filename)) {
            throw new IOException("Talronix was unable to find that file.");
        }

        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs returns false when the folder already exists, so isDirectory separates an
        // existing folder from a real failure.
        if (!folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("Talronix was unable to save the document to your download directory.");
        }

        File fileDestination = null;
        OutputStream out = null;

        try {
            // getUniqueDownloadName creates the empty file on disk, which is why the catch below
            // deletes it when the copy fails.
            fileDestination = getUniqueDownloadName(folder, filename);
            if (fileDestination == null) {
                throw new IOException("Unable to find unique file name in downloads directory.");
            }

            out = new FileOutputStream(fileDestination);

            int n = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            // Copies in 4096-byte chunks and checks for cancellation before each write, so a
            // cancelled task stops within one chunk and returns null.
            while (-1 != (n = downloadStream.read(buffer))) {
                if (task != null && task.isCancelled()) {
                    downloadStream.close();
                    return null;
                }
                out.write(buffer, 0, n);
            }
            downloadStream.close();
            out.close();
        } catch (Exception e) {
            // A file already claimed for the name is not left behind half written.
            if (fileDestination != null) {
                fileDestination.delete();
            }
            // Any failure inside the try, including the null-name case above, is rethrown with the
            // generic download message and the cause attached.
            throw new IOException("Talronix was unable to download the document at this time", e);
        } finally {
            // Both streams are closed again here on every path; a second close after a successful
            // copy has no effect and close errors are ignored.
            if (out != null) try {
                out.close();
            } catch (IOException e) {
            }
            if (downloadStream != null) try {
                downloadStream.close();
            } catch (IOException e) {
            }
        }

        return fileDestination;
    }

    /**
     * Carries either a saved file with its MIME type or an error text from a download task to
     * openFileResponse.
     */
    public static class FileResponse {
        private File file;
        private String errMsg;
        private String mimeType;

        private FileResponse(File file, String errMsg) {
            this.file = file;
            this.errMsg = errMsg;
        }

        public FileResponse(File file, String mimeType, String errMsg) {
            this.file = file;
            this.errMsg = errMsg;
            if (mimeType == null || mimeType.equals("")) {
                if (file != null) {
                    int extensionStartIndex = file.getName().lastIndexOf('.');
                    if (extensionStartIndex != -1) {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        this.mimeType = mime.getMimeTypeFromExtension(file.getName().substring(extensionStartIndex + 1).toLowerCase());
                    }
                }
            } else {
                this.mimeType = mimeType;
            }
        }

        private File getFile() {
            return file;
        }

        private String getError() {
            return errMsg;
        }

        private String getMimeType() {
            return mimeType;
        }
    }

    /**
     * Stores the callback before any branch, so the permission answer can find it later.
     */
    public void checkDownloadFile(View view, String url, final CheckDownloadCallback callback) {
        gDownloadCallback = callback;
        // If we're SMS2.0 send them to a Browser unless it's Talronix Content
        if (skyConnection.getSystem().equalsIgnoreCase("SMS 2.0") && !url.contains("qdirconfig002.p") && url.startsWith("http") && !url.contains("/skymobile")) {
            // On this path the callback is never invoked, so neither gotPermission nor
            // rejectedPermission runs.
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(smsIntent);
        } else {
            // With permission already held the callback runs at once on the calling thread;
            // otherwise the system prompt is shown and the answer arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestDownloadPermission();
            } else {
                gDownloadCallback.gotPermission();
            }
        }
    }

    private void requestDownloadPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An interrupted request delivers no results and counts as refused.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // The alert also dismisses the progress dialog; the rejectedPermission bodies in
                // this class are empty, so the alert is the only response to a refusal.
                showAlertDialog("This app requires permission to write files to your device in order to download files.", this);
                gDownloadCallback.rejectedPermission();
            } else {
                gDownloadCallback.gotPermission();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void doDownloadFile(String url) {
        doDownloadFile(url, null, null);
    }
    /**
     * Routes by URL prefix. The mimeType and filename arguments are used only for data URLs; the
     * HTTP route lets DownloadTask work out both from the response.
     */
    public void doDownloadFile(String url, String mimeType, String filename) {
        if (url.startsWith("data:")) {
            // Splitting with a limit of 2 keeps any later commas inside the payload.
            String dataUrl = url.split(",", 2)[1];
            String mime;
            if (mimeType == null || mimeType.equals("")) {
                // Without a given type the MIME type is read between the first colon and the first
                // semicolon; a data URL without a semicolon throws here.
                mime = url.substring(url.indexOf(":")+1, url.indexOf(";"));
            } else {
                mime = mimeType;
            }
            DataUriTask task = new DataUriTask(this);
            task.execute(dataUrl, mime, filename);
        } else if (url.startsWith("blob:")) {
            openFileResponse(new FileResponse(null, null, "Talronix was unable to download the document at this time"));
        } else {
            DownloadTask task = new DownloadTask(this);
            task.execute(url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the layout that holds the main_webview view configureWebview looks up.
        setContentView(R.layout.webview);

        // The cookie store is configured before any WebView is set up or any sign-in writes
        // cookies into it.
        setupCookieManager();

        // A new identifier per screen creation, so each visit to this screen signs in as a fresh
        // device session.
        uniqueID = UUID.randomUUID().toString();

        // Order matters: configureActivity builds skyConnection, which passwordIsEmpty and the
        // Qmlativ check below both read. When the password is missing, the WebView is never
        // configured and stays null; onResume, onPause, onDestroy, the keyboard listener below,
        // smsBack and qBack check for that.
        checkPasscodeNeeded();
        configureActivity();
        // passwordIsEmpty also shows the blocking password dialog as a side effect, so it is
        // called exactly once here.
        if (!passwordIsEmpty()) {
            configureWebview();
        }

        // The keyboard listener is attached only for this system value; it checks webView for null
        // because the password branch above can leave it unset.
        if (skyConnection.getSystem().equalsIgnoreCase("Qmlativ")) {
            final View activityRootView = findViewById(R.id.main_webview);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (webView == null) {
                        return;
                    }
                    // The root view height minus the WebView height approximates the space the
                    // keyboard takes; with a 2000 px root and a 1300 px view the difference is
                    // 700.
                    int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                    // The 200 dp threshold becomes pixels through dpToPx; at density 2.75 it is
                    // 550 px, so a 700 px difference calls softKeyboardOpen(700). The script is
                    // wrapped in try so a page without these functions raises nothing, and it runs
                    // on every layout pass.
                    if (heightDiff > dpToPx(WebViewActivity.this, 200)) { // if more than 200 dp, it's probably a keyboard...
                        webView.evaluateJavascript("try { softKeyboardOpen(" + heightDiff + ")} catch(e) {};", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
                    }
                    else {
                        webView.evaluateJavascript("try { softKeyboardClose() } catch(e) {}", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * Converts density-independent pixels to pixels with the display density; 200 dp at density
     * 2.0 gives 400.0.
     */
    public static float dpToPx(Context context, float valueInDp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, r.getDisplayMetrics());
    }

    /**
     * Turns on cookies in the shared store, including cookies for file-scheme URLs, which is a
     * static setting affecting the whole process.
     */
    private void setupCookieManager() {
        mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);

        CookieManager.setAcceptFileSchemeCookies(true);
    }

    /**
     * The connection is read from the launching intent and its name, with a leading space, becomes
     * the screen title.
     */
    private void configureActivity() {
        skyConnection = new SkyConnection(getIntent());

        setTitle(" " + skyConnection.getConnectionName());
    }

    /**
     * SSO logins never need a stored password; otherwise a null or empty password shows a
     * non-cancelable dialog whose OK opens the credentials screen, and the method returns true so
     * onCreate skips WebView setup.
     */
    private boolean passwordIsEmpty() {
        if (!skyConnection.getIsSSOLogin() && (skyConnection.getPassword() == null || skyConnection.getPassword().equalsIgnoreCase(""))) {

            AlertDialog.Builder passwordErrorDialog = new AlertDialog.Builder(this);
            passwordErrorDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(skyConnection.getIntent(WebViewActivity.this, CompanyCredentialsActivity.class));
                }
            });
            passwordErrorDialog.setMessage("Talronix has updated our app security. Please re-enter your Talronix account password on the next screen to access the mobile app.");
            passwordErrorDialog.setTitle("Action Required");
            passwordErrorDialog.setCancelable(false);

            passwordErrorDialog.create().show();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Attaches the page, chrome and download clients and the JavaScript bridge before tryLogin, so
     * the first page the login loads already goes through them.
     */
    private void configureWebview() {
        webView = findViewById(R.id.main_webview);

        webView.setWebViewClient(new SkyWebViewClient(this));
        webView.setWebChromeClient(new SkyChromeClient());
        webView.setDownloadListener(new SkyDownloadListener(this));

        WebSettings mWebSettings = webView.getSettings();
        // JavaScript, database and DOM storage are all enabled because the page scripts, the
        // bridge and the injected scripts in this class depend on them.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);

        // Builds the bridge; each callback reports back to the page by calling its
        // _androidAjaxReady or _androidAjaxFail with the request's ajaxId placed inside a
        // double-quoted string.
        AjaxHelperInterface ajaxHelper = mAjaxHelper = new AjaxHelperInterface(mCookieManager, new AjaxHelperInterface.AjaxCompleteCallback() {
            @Override
            public void complete(String ajaxId) {
                // runJavascript posts the call to the UI thread, since these callbacks may arrive
                // on another thread.
                runJavascript("talronix.window._androidAjaxReady(\"" + ajaxId + "\");", null);
            }

            @Override
            public void download(String ajaxId, final Response response, final String defaultFilename) {
                // The page is told the request finished before the download starts; the file
                // itself goes through the same permission check as link downloads, keyed by the
                // response's request URL.
                runJavascript("talronix.window._androidAjaxReady(\"" + ajaxId + "\");", null);

                checkDownloadFile(webView, response.request().url().toString(), new CheckDownloadCallback() {
                    @Override
                    public void gotPermission() {
                        // The task is built with the bridge's default file name, which
                        // AjaxDownloadTask uses when the response has no usable attachment header.
                        AsyncTask<Response, Void, FileResponse> asyncDownload = new AjaxDownloadTask(WebViewActivity.this, defaultFilename);
                        asyncDownload.execute(response);
                    }

                    @Override
                    public void rejectedPermission() {

                    }
                });
            }

            @Override
            public void fail(final String ajaxId) {
                // The page is notified of the failure and the standard download error alert is
                // shown, both on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runJavascript("talronix.window._androidAjaxFail(\"" + ajaxId + "\");", null);
                        openFileResponse(new FileResponse(null, null, "Talronix was unable to download the document at this time"));
                    }
                });
            }
        });
        // The name _androidAjaxHelper is how the page's scripts reach this bridge object.
        webView.addJavascriptInterface(ajaxHelper, "_androidAjaxHelper");

        // Login starts last, once every client and the bridge are in place.
        tryLogin();
    }

    private void checkPasscodeNeeded() {
        // When the PIN manager reports the application as locked, it is asked to lock it again,
        // before the connection is read.
        if (SkyPinScreenManager.applicationIsLocked(this)) {
            SkyPinScreenManager.lockApplication(this);
        }
    }

    /**
     * Creates the Volley queue on first use; onDestroy stops it only if it was ever created.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * Dismisses the shared progress dialog only while the activity is not finishing and the dialog
     * exists and is showing, so calls with no dialog are harmless.
     */
    private void dismissDialog() {
        if(!isFinishing()){
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        // After a return from the background on this system, the session is rechecked through
        // CheckSSOSession for SSO logins or CheckSession otherwise; the null check guards
        // connections without a system value.
        if (skyConnection.getSystem() != null && skyConnection.getSystem().equalsIgnoreCase("Qmlativ") && appWasInBackground) {
            if (!skyConnection.getIsSSOLogin()) {
                new CheckSession(this).execute();
            } else {
                new CheckSSOSession(this).execute();
            }
            appWasInBackground = false;
        }
        // The superclass resumes first, then the WebView's own state and its JavaScript timers, if
        // the WebView exists.
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // pauseTimers pauses the JavaScript timers of every WebView in the process, which
            // resumeTimers in onResume undoes.
            webView.pauseTimers();
            webView.onPause();
        }
        appWasInBackground = true;
    }

    @Override
    public void onDestroy()
    {
        // The progress dialog is dismissed before the superclass tears the activity down, so its
        // window does not outlive the activity.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        super.onDestroy();

        // Stops the Volley dispatchers so queued sign-in and page requests stop being sent after
        // the screen is gone.
        if (requestQueue != null) {
            requestQueue.stop();
        }

        try
        {
            if (webView != null)
            {
                // Clears history and the in-memory cache (false keeps disk files), pauses and
                // destroys the WebView, and nulls the field so late callbacks that check for null
                // skip it; any exception is ignored.
                webView.clearHistory();
                webView.clearCache(false);
                 webView.onPause();
                 webView.destroy();
                 webView = null;
            }
        }
        catch (Exception ex){
            // Do Nothing
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A successful edit ends this screen with RESULT_OK as well, so the caller sees the edit
        // result.
        if (requestCode == EDIT_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (mUploadMessage == null) {
                return;
            }

            // A cancelled chooser or missing data becomes null, and the page callback is still
            // answered with null, releasing the page's pending file input so another chooser can
            // open.
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();

            mUploadMessage.onReceiveValue(result == null ? null : new Uri[]{result});
            mUploadMessage = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_menu, menu);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Every back key event is consumed, on press and release alike, but the back action runs
        // only on release, so one press triggers it once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (skyConnection.getSystem().equalsIgnoreCase("SMS 2.0")) {
                    smsBack();
                } else {
                    qBack();
                }
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Asks the page's nativeNavigateBack to handle back first; only when it is absent, throws or
     * returns false does the WebView step back in its history, and with no history the connections
     * list is shown.
     */
    private void qBack() {
        if (webView == null) {
            return;
        }
        String navBackScript = "" +
                "(function ()\n" +
                "{\n" +
                "   if (!window.nativeNavigateBack)\n" +
                "   {\n" +
                "        return false;\n" +
                "   }\n" +
                "   try\n" +
                "   {\n" +
                "        return window.nativeNavigateBack();\n" +
                "   }\n" +
                "   catch (e)\n" +
                "   {\n" +
                "      return false;\n" +
                "   }\n" +
                "})()";

        webView.evaluateJavascript(navBackScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // evaluateJavascript delivers the result as JSON text, so a boolean false arrives
                // as the string false; any other value means the page handled the back action
                // itself.
                if (s.equals("false")) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        showHome();
                    }
                }
            }
        });

    }

    private void smsBack() {
        if (webView != null) {
            String url = webView.getUrl();

            // On /skymobile or blank pages the page's nativeNavigateBack is scheduled through
            // mfw.setTimer after 100 ms; on any other page, including a null URL, the element with
            // id bCancel is clicked instead.
            if (url != null && (url.contains("/skymobile") || url.contains("about:blank"))) {
                String backScript = "(function($, undefined){" +
                        "mfw.setTimer('onbackTimer', nativeNavigateBack, 100);" +
                        "}(window.jQuery))";

                webView.evaluateJavascript(backScript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            } else {
                String backScript = "(function($, undefined){" +
                        "$('#bCancel').click(); " +
                        "}(window.jQuery))";

                webView.evaluateJavascript(backScript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar home button and the accounts item both return to the connections list.
            case android.R.id.home:
                showHome();
                return true;
            case R.id.webview_accounts:
                showHome();
                return true;
            case R.id.webview_exit:
                logout();
                return true;
            case R.id.webview_edit:
                showEdit();
                return true;
            case R.id.webview_delete:
                showDelete();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Finishes this screen, then opens the connections list with CLEAR_TOP so an existing list
     * instance comes to the front and activities above it are removed.
     */
    private void showHome() {
        finish();
        Intent intent = new Intent(WebViewActivity.this, ConnectionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showEdit() {
        // Started for a result so onActivityResult can finish this screen after a successful edit.
        startActivityForResult(skyConnection.getIntent(WebViewActivity.this, CompanyCredentialsActivity.class), EDIT_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Asks for confirmation; Delete removes the saved connection through SkyConfig and returns to
     * the list, while Cancel has no listener and only closes the dialog.
     */
    private void showDelete() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Confirm Delete");
        alert.setMessage("Are you sure you want to delete this account?");

        alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SkyConfig config = new SkyConfig(WebViewActivity.this);
                config.deleteConnection(skyConnection);

                showHome();
            }
        });

        alert.setNeutralButton("Cancel",null);
        alert.show();
    }

    /**
     * Shows a one-button, non-cancelable alert unless the activity is finishing, and dismisses the
     * progress dialog first so the two never overlap.
     */
    private void showAlertDialog(String message, WebViewActivity activity) {
        if(!isFinishing()){
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(message);
            alert.setCancelable(false);
            alert.setPositiveButton("OK",null);
            dismissDialog();
            alert.show();
        }
    }

    /**
     * ATTENTION: This was auto-generated to implement the App Indexing API.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("WebView Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the progress dialog whenever the screen is no longer visible.
        dismissDialog();
    }

    // ----------------------------
    //      NOTIFICATION STUFF
    // ----------------------------
    private void CheckTokenAndRegisterNotif(Activity context) {
        // Only whether the token exists is logged, never its value; an empty token shows a failure
        // prompt in the page and stops the registration.
        String token = DeviceFCMToken.GetToken(context);
        Log.d(TAG, "Token: " + (token.isEmpty() ? "missing" : "present"));
        if (token.isEmpty()) {
            showWebCompletePrompt(context, "Registration Failed", "Unable to retrieve notification token from device");
            return;
        }

        // Registration uses this activity's own connection, which holds the credentials and
        // identifiers posted below.
        registerAccountForNotifs(context, token, skyConnection);
    }

    private void registerAccountForNotifs(Activity context, final String token, SkyConnection skyConnection) {
        String domainEnding = "/notificationregister.html";

        String url = skyConnection.getUrlPath();
        int slashLoc = url.lastIndexOf("/");
        url = url.substring(0,slashLoc) + domainEnding;

        // Form fields for the register endpoint, including the stored password, the push token and
        // a fixed device type of android.
        final Map<String, String> params = new HashMap<>();
        params.put("login", skyConnection.getUserName());
        params.put("password", skyConnection.getPassword());
        params.put("device-link", token);
        params.put("conn-identifier", skyConnection.getConnectionIdentifier());
        params.put("device-type", "android");
        params.put("device-name", SendFCMtokenToServerService.getDeviceName());

        try {
            RequestQueue requestQueue = getRequestQueue();

            StringRequest request = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String registerResponse) {
                    // Success is decided by isSuccessResponse on the body text; any Volley error,
                    // including a non-success HTTP status, goes to the error listener and shows
                    // the same failure prompt.
                    if (!SendFCMtokenToServerService.isSuccessResponse(registerResponse)) {
                        showNotifRegError(context);
                        return;
                    }

                    showWebCompletePrompt(context, "Registration Complete", "You're all set up to receive push notifications");
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showNotifRegError(context);
                }
            }) {
                // Volley encodes these fields as the form body declared by getBodyContentType.
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };

            // Registration replies are never cached, and with the retry policy the request is sent
            // once with a 45 second timeout.
            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_REQUEST_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(request);
        }
        catch (Exception e) {
            showNotifRegError(context);
        }
    }

    private void showNotifRegError(Activity context) {
        showWebCompletePrompt(context, "Registration Failed", "Unable to register for notifications. Please try again.");
    }

    /**
     * Title and message are inserted unescaped into double-quoted JavaScript strings, so the texts
     * passed here must not contain double quotes; the page's Okay button refreshes the page.
     */
    private void showWebCompletePrompt(Activity context, String title, String message) {
        final String js = String.format("mfw.prompt({heading: \"%1s\",content: \"%2s\",buttons: [{text: \"Okay\",action: function timeoutYes(){mfw.refreshPage();}}]});", title, message);
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    //////// ////////
    //// TASKS ////
    //////// ////////

    private class CheckSSOSession extends AsyncTask<Void, Void, Boolean> {

        /**
         * Owning activity used for dialogs and the finishing checks; signInResult is written in
         * doInBackground and read in onPostExecute, which AsyncTask runs in that order.
         */
        private WebViewActivity context;
        AbstractMap.SimpleEntry<Boolean, AbstractMap.SimpleEntry<String, String>> signInResult;

        private CheckSSOSession(WebViewActivity activity) {
            context = activity;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            final String url = skyConnection.getStsUrl();

            // SSO credentials are the stored SSO token, the user ID as a decimal string, this
            // screen's uniqueID and the fixed platform name Android.
            SSOCredentials credentials = new SSOCredentials(skyConnection.getSSOToken(), Integer.toString(skyConnection.getUserID()), uniqueID, "Android");
            try {
                // true means the stored session is still valid, and nothing is reloaded. On false,
                // a fresh sign-in is made at once and its result is kept for onPostExecute. An
                // exception leaves signInResult null, which leads to the generic error dialog.
                if (CheckSSOSessionActivity.MakeRequest(credentials, url, stsCookie).getKey()) {
                    return true;
                } else {
                    signInResult = QMobileSignIn.MakeRequest(credentials, url);
                    return false;
                }
            } catch (Exception e) {
                signInResult = null;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean hasValidSession) {
            // A valid session leaves the current page alone; otherwise the fresh sign-in result is
            // applied, or an error is shown when there is none.
            if (!hasValidSession) {
                if (signInResult != null) {
                    try {
                        AbstractMap.SimpleEntry<String, String> simpleEntry = signInResult.getValue();
                        final String requestLink = simpleEntry.getKey();
                        String responseCookie = simpleEntry.getValue();
                        // The path and HttpOnly suffix is removed, then every STS substring is
                        // dropped to form the cookie; STSID=abc; path=/; HttpOnly becomes
                        // stsCookie STSID=abc and cookie ID=abc. Unlike the two sign-in tasks, no
                        // lowercase marker is removed first.
                        responseCookie = responseCookie.replace("; path=/; HttpOnly", "");
                        final String cookie = responseCookie.replace("STS", "");

                        stsCookie = responseCookie;
                        qCookie = cookie;
                        mUrl = requestLink;

                        // removeAllCookie empties the whole shared store, cookies of other hosts
                        // included, before the single new cookie is set for the start link.
                        mCookieManager.removeAllCookie();
                        mCookieManager.setCookie(requestLink, cookie);

                        RequestQueue requestQueue = getRequestQueue();
                        // The start page is fetched with the cookie in a header, and its HTML is
                        // loaded with the link as base and history URL, so relative links and
                        // later navigation resolve against it.
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, requestLink, new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (!context.isFinishing() && webView != null) {
                                    webView.loadDataWithBaseURL(requestLink, response, "text/html", "utf-8", requestLink);
                                }
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(!context.isFinishing()){
                                    AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                                    failDialog.setMessage("Your session is no longer valid. Please login again to continue.");
                                    failDialog.setCancelable(false);

                                    failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK restarts the SSO flow through UpdateSSOLogin,
                                            // which opens the SSO screen and finishes this one.
                                            new UpdateSSOLogin(context, skyConnection).execute();
                                        }
                                    });
                                    dismissDialog();

                                    if(!context.isFinishing()){
                                        failDialog.show();
                                    }
                                }
                            }
                        }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> params = new HashMap<>();
                                params.put("Cookie", cookie);
                                return params;
                            }
                        };

                        stringRequest.setShouldCache(false);
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_REQUEST_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                        requestQueue.add(stringRequest);
                    } catch (Exception e) {
                        // Any exception while applying the result, such as a sign-in result
                        // without a value, shows the same session dialog leading to
                        // UpdateSSOLogin.
                        AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                        failDialog.setMessage("Your session is no longer valid. Please login again to continue.");
                        failDialog.setCancelable(false);

                        failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new UpdateSSOLogin(context, skyConnection).execute();
                            }
                        });
                        dismissDialog();

                        if (!context.isFinishing()) {
                            failDialog.show();
                        }
                    }
                }
                else {
                    // A null sign-in result means the check or sign-in threw, so only the generic
                    // error is shown, and OK returns to the connections list.
                    AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                    failDialog.setMessage("Something went wrong. If you continue to see this error please notify your school district.");
                    failDialog.setCancelable(false);

                    failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showHome();
                        }
                    });
                    dismissDialog();

                    if(!context.isFinishing()){
                        failDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Signs in with the stored SSO token, then loads the start page like CheckSSOSession does; it
     * is the SSO branch picked by tryLogin.
     */
    private class LoadSSOQTask extends AsyncTask<Void, Void, SkyCredential> {

        private WebViewActivity context;
        AbstractMap.SimpleEntry<Boolean, AbstractMap.SimpleEntry<String, String>> signInResult;

        private LoadSSOQTask(WebViewActivity activity) {
            context = activity;
        }

        @Override
        protected SkyCredential doInBackground(Void... voids) {
            final String url = skyConnection.getStsUrl();

            SSOCredentials credentials = new SSOCredentials(skyConnection.getSSOToken(), Integer.toString(skyConnection.getUserID()), uniqueID, "Android");
            try {
                // Only an exception counts as failure here; the success flag in the result is not
                // read, so a result is always handed to onPostExecute otherwise.
                signInResult = QMobileSignIn.MakeRequest(credentials, url);
            } catch (Exception e) {
                signInResult = null;
                return new SkyCredential(new SkyError("An unknown error has occurred, please try again."));
            }

            return new SkyCredential();
        }

        @Override
        protected void onPreExecute() {
            // Shows the authentication dialog unconditionally; onPostExecute or the request
            // callbacks dismiss it.
            dialog = ProgressDialog.show(context, "", "Authenticating, Please wait...", true);
        }

        @Override
        protected void onPostExecute(SkyCredential credential) {
            if (!context.isFinishing()) {
                SkyError skyError = credential.getError();
                if (skyError != null) {
                    // A sign-in error first checks whether the connection's base URL has moved,
                    // retrying login if it has, and otherwise shows the error.
                    checkUrlAndRetryLogin(skyError, null);
                    return;
                }

                try {
                    AbstractMap.SimpleEntry<String, String> simpleEntry = signInResult.getValue();
                    final String requestLink = simpleEntry.getKey();
                    String responseCookie = simpleEntry.getValue();
                    responseCookie = responseCookie.replace("; path=/; HttpOnly", "");
                    // Both replacements are case-sensitive and remove every occurrence; skywardsts
                    // is removed first, then STS. Every sign-in stores the result in qCookie, which
                    // DownloadTask sends with Qmlativ downloads.
                    final String cookie = responseCookie.replace("skywardsts", "").replace("STS", "");

                    stsCookie = responseCookie;
                    qCookie = cookie;
                    mUrl = requestLink;

                    mCookieManager.removeAllCookie();
                    mCookieManager.setCookie(requestLink, cookie);

                    RequestQueue requestQueue = getRequestQueue();
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, requestLink, new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (!context.isFinishing() && webView != null) {
                                // Unlike the other page loads the encoding argument is null here,
                                // so the WebView decides the encoding of the HTML.
                                webView.loadDataWithBaseURL(requestLink, response, "text/html", null, requestLink);
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // An error fetching the start page asks the user to log in again and
                            // restarts the SSO flow when OK is pressed.
                            AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                            failDialog.setMessage("Your session is no longer valid. Please login again to continue.");
                            failDialog.setCancelable(false);

                            failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new UpdateSSOLogin(context, skyConnection).execute();
                                }
                            });
                            dismissDialog();

                            if(!context.isFinishing()){
                                failDialog.show();
                            }
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            params.put("Cookie", cookie);
                            return params;
                        }
                    };

                    stringRequest.setShouldCache(false);
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_REQUEST_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    requestQueue.add(stringRequest);
                } catch (Exception e) {
                    AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                    failDialog.setMessage("Your session is no longer valid. Please login again to continue.");
                    failDialog.setCancelable(false);

                    failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new UpdateSSOLogin(context, skyConnection).execute();
                        }
                    });
                    dismissDialog();

                    if (!context.isFinishing()) {
                        failDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Builds an SSO login request and hands the HTML it returns to SSOWebViewActivity, replacing
     * this screen.
     */
    private class UpdateSSOLogin extends AsyncTask<Void, Void, String> {

        WebViewActivity context;
        /**
         * This field shadows the activity's connection; the SSO intent is built from the
         * activity's connection while the extras come from this field, and every caller here
         * passes the activity's connection, so they agree.
         */
        SkyConnection skyConnection;
        private String response;

        public UpdateSSOLogin(WebViewActivity webViewActivity, SkyConnection skyConnection) {
            this.context = webViewActivity;
            this.skyConnection = skyConnection;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String typeDescription;

            try {
                // The device name is URL-encoded for the request; if encoding fails an empty
                // description is sent instead.
                typeDescription = DeviceName.getUrlEncodedDeviceName();
            } catch (UnsupportedEncodingException e) {
                typeDescription = "";
            }

            return AuthenticationMethodActivity.createSamlLoginRequestAndCheckUrl(context, skyConnection,
                    skyConnection.getAuthenticationMethodID(), typeDescription);
        }

        @Override
        protected void onPostExecute(String loadHtml) {
            // A null or empty HTML result shows the generic error, and OK returns to the
            // connections list.
            if (loadHtml == null || loadHtml.equals("")) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

                dialogBuilder.setMessage("Something went wrong. If you continue to see this error please notify your school district.");
                dialogBuilder.setCancelable(false);

                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showHome();
                    }
                });

                if (!context.isFinishing()) {
                    dialogBuilder.show();
                }

                return;
            }

            if (!context.isFinishing()) {
                dismissDialog();

                if (loadHtml != null && !loadHtml.isEmpty()) {
                    Intent ssoWebviewIntent = WebViewActivity.this.skyConnection.getIntent(context, SSOWebViewActivity.class);
                    ssoWebviewIntent.putExtra("connectionName", skyConnection.getConnectionName());
                    ssoWebviewIntent.putExtra("loadHtml", loadHtml);

                    // The SSO screen is started and this one finishes, so the SSO screen takes
                    // this screen's place.
                    context.startActivityForResult(ssoWebviewIntent, 0);
                    finish();
                }
            }
        }
    }

    /**
     * Password sign-in for the non-SSO, non-sms systems: checks the credentials, signs in, then
     * loads the start page with the returned cookie.
     */
    private class LoadQTask extends AsyncTask<Void, Void, SkyCredential> {

        private WebViewActivity context;
        /**
         * Key is whether the credentials were accepted; on failure the value is a status text,
         * where 403 means bad credentials.
         */
        AbstractMap.SimpleEntry<Boolean, String> credentialCheckResult;
        AbstractMap.SimpleEntry<Boolean, AbstractMap.SimpleEntry<String, String>> signInResult;

        private LoadQTask(WebViewActivity activity) {
            context = activity;
        }

        @Override
        protected SkyCredential doInBackground(Void... voids) {
            final String url = skyConnection.getStsUrl();

            UserCredentials userCredentials = new UserCredentials(skyConnection.getUserName(), skyConnection.getPassword());
            try {
                credentialCheckResult = CheckUserCredentials.MakeRequest(userCredentials, url);
            } catch (Exception e) {
                return new SkyCredential(new SkyError("An unknown error has occurred, please try again."));
            }

            // A 403 status asks the user to re-enter credentials; every other failure is reported
            // as the site being down.
            if (!credentialCheckResult.getKey()) {
                if (credentialCheckResult.getValue().equals("403")) {
                    return new SkyCredential(new SkyError("There was an issue validating your login credentials. Please re-enter your credentials and try again."));
                } else {
                    return new SkyCredential(new SkyError("The site you are trying to access appears to be down. Please try again later."));
                }
            }

            // The sign-in also carries the push token, so the server can link this device session
            // to notifications.
            MobileSignIn credentials = new MobileSignIn(skyConnection.getUserName(), skyConnection.getPassword(), uniqueID, "Android", DeviceFCMToken.GetToken(context));
            try {
                signInResult = QMobileSignIn.MakeRequest(credentials, url);
                // A sign-in reply with a false success flag is reported as a connection problem.
                if (!signInResult.getKey()) {
                    return new SkyCredential(new SkyError("An issue occurred. Please check to ensure you have a Wi-Fi or other data connection and try again."));
                }
            } catch (Exception e) {
                return new SkyCredential(new SkyError("An unknown error has occurred, please try again."));
            }

            return new SkyCredential();
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(context, "", "Authenticating, Please wait...", true);
        }

        @Override
        protected void onPostExecute(SkyCredential credential) {
            if (!context.isFinishing()) {
                SkyError skyError = credential.getError();
                if (skyError != null) {
                    checkUrlAndRetryLogin(skyError, null);
                    return;
                }

                try {
                    AbstractMap.SimpleEntry<String, String> simpleEntry = signInResult.getValue();
                    final String requestLink = simpleEntry.getKey();
                    String responseCookie = simpleEntry.getValue();
                    responseCookie = responseCookie.replace("; path=/; HttpOnly", "");
                    // Every lowercase marker string and then every STS substring are removed,
                    // case-sensitively, to form the cookie stored in qCookie and the
                    // CookieManager.
                    final String cookie = responseCookie.replace("skywardsts", "").replace("STS", "");

                    stsCookie = responseCookie;
                    qCookie = cookie;
                    mUrl = requestLink;

                    mCookieManager.removeAllCookie();
                    mCookieManager.setCookie(requestLink, cookie);

                    RequestQueue requestQueue = getRequestQueue();
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, requestLink, new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (!context.isFinishing() && webView != null) {
                                webView.loadDataWithBaseURL(requestLink, response, "text/html", null, requestLink);
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                            // Errors loading the start page after a password sign-in offer no
                            // retry here; OK returns to the connections list.
                            failDialog.setMessage("Unable to load mobile access website. Please try again.");
                            failDialog.setCancelable(false);

                            failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showHome();
                                }
                            });
                            dismissDialog();

                            if(!context.isFinishing()){
                                failDialog.show();
                            }
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            params.put("Cookie", cookie);
                            return params;
                        }
                    };

                    stringRequest.setShouldCache(false);
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_REQUEST_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    requestQueue.add(stringRequest);
                } catch (Exception e) {
                    AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                    failDialog.setMessage("Unable to load mobile access website. Please try again.");
                    failDialog.setCancelable(false);

                    failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showHome();
                        }
                    });
                    dismissDialog();

                    if (!context.isFinishing()) {
                        failDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Non-SSO counterpart of CheckSSOSession: checks the stored session with username and password
     * credentials and signs in again when it has expired.
     */
    private class CheckSession extends AsyncTask<Void, Void, Boolean> {
        private WebViewActivity context;
        AbstractMap.SimpleEntry<Boolean, AbstractMap.SimpleEntry<String, String>> signInResult;

        private CheckSession(WebViewActivity activity) {
            context = activity;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            final String url = skyConnection.getStsUrl();

            MobileSignIn credentials = new MobileSignIn(skyConnection.getUserName(), skyConnection.getPassword(), uniqueID, "Android", DeviceFCMToken.GetToken(context));

            try {
                // true keeps the current page; false makes a fresh sign-in at once whose result
                // onPostExecute applies, and an exception leaves signInResult null, which leads to
                // the generic error.
                if (CheckSessionActivity.MakeRequest(credentials, url, stsCookie).getKey()) {
                    return true;
                } else {
                    signInResult = QMobileSignIn.MakeRequest(credentials, url);
                    return false;
                }
            } catch (Exception e) {
                signInResult = null;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean hasValidSession) {
            if (!hasValidSession) {
                if (signInResult != null) {
                    try {
                        AbstractMap.SimpleEntry<String, String> simpleEntry = signInResult.getValue();
                        final String requestLink = simpleEntry.getKey();
                        String responseCookie = simpleEntry.getValue();
                        responseCookie = responseCookie.replace("; path=/; HttpOnly", "");
                        // As in CheckSSOSession only STS is removed, without the lowercase marker
                        // the sign-in tasks strip.
                        final String cookie = responseCookie.replace("STS", "");

                        stsCookie = responseCookie;
                        qCookie = cookie;
                        mUrl = requestLink;

                        mCookieManager.removeAllCookie();
                        mCookieManager.setCookie(requestLink, cookie);

                        RequestQueue requestQueue = getRequestQueue();
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, requestLink, new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (!context.isFinishing() && webView != null) {
                                    webView.loadDataWithBaseURL(requestLink, response, "text/html", "utf-8", requestLink);
                                }
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(!context.isFinishing()){
                                    AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                                    failDialog.setMessage("Unable to load mobile access website. Please try again.");
                                    failDialog.setCancelable(false);

                                    failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Unlike the SSO check, failures here return to the
                                            // connections list instead of restarting a login flow.
                                            showHome();
                                        }
                                    });
                                    dismissDialog();

                                    if(!context.isFinishing()){
                                        failDialog.show();
                                    }
                                }
                            }
                        }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> params = new HashMap<>();
                                params.put("Cookie", cookie);
                                return params;
                            }
                        };

                        stringRequest.setShouldCache(false);
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_REQUEST_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                        requestQueue.add(stringRequest);
                    } catch (Exception e) {
                        AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                        failDialog.setMessage("Unable to load mobile access website. Please try again.");
                        failDialog.setCancelable(false);

                        failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showHome();
                            }
                        });
                        dismissDialog();

                        if(!context.isFinishing()){
                            failDialog.show();
                        }
                    }
                }
                else {
                    AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                    failDialog.setMessage("Something went wrong. If you continue to see this error please notify your school district.");
                    failDialog.setCancelable(false);

                    failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showHome();
                        }
                    });
                    dismissDialog();

                    if(!context.isFinishing()){
                        failDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Sign-in for the sms system: checks the stored credentials with the company credential
     * service, then posts a form to a login endpoint and loads the reply.
     */
    private class LoadTask extends AsyncTask<Void, Void, SkyCredential> {
        private WebViewActivity context;

        private LoadTask(WebViewActivity context) {
            this.context = context;
        }

        @Override
        protected SkyCredential doInBackground(Void... voids) {
            String serviceUrl = skyConnection.getUrlPath();

            try {
                // ClientProtocolException is a subclass of IOException, so it must be caught first
                // for its own message to be used.
                CheckCompanyCredentialService companyCredentialService = new CheckCompanyCredentialService(serviceUrl, context);
                SkyCredential skyCredential = companyCredentialService.CheckCredentials(skyConnection.getUserName(), skyConnection.getPassword());
                // The push token is attached to the credential so a new login can pass it on as
                // notif-token.
                skyCredential.setNotifToken(DeviceFCMToken.GetToken(context));

                return skyCredential;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return new SkyCredential(new SkyError("Encountered issue with network response. Please try again."));
            } catch (IOException e) {
                e.printStackTrace();
                return new SkyCredential(new SkyError("Failed to connect to URL. Please check your network connection and try again."));
            } catch (Exception e) {
                e.printStackTrace();
                return new SkyCredential(new SkyError("An unknown error has occurred. There was an error verifying your credentials."));
            }
        }

        @Override
        protected void onPreExecute() {
            if(!context.isFinishing()){
                dialog = ProgressDialog.show(context, "", "Authenticating, Please wait...", true);
            }
        }

        @Override
        protected void onPostExecute(SkyCredential credential) {
            if (context.isFinishing()) {
                return;
            }
            final SkyError skyError = credential.getError();
            String screenCode = "";
            String screenParams = "";
            try {
                // Optional intent extras naming the screen to open; missing extras become empty
                // strings so the parameters below always have values.
                screenCode = getIntent().getStringExtra("screen_code");
                screenParams = getIntent().getStringExtra("screen_params");

                if (screenCode == null) {
                    screenCode = "";
                }
                if (screenParams == null) {
                    screenParams = "";
                }
            } catch (Exception e) {
                if (screenCode == null) {
                    screenCode = "";
                }
            }

            if(skyError != null){
                checkUrlAndRetryLogin(skyError, new Runnable() {
                    @Override
                    public void run() {
                        // After a credential error, the extra action opens the credentials editor
                        // only when the error text mentions password, once the user has pressed
                        // OK.
                        if (skyError.getMessage().contains("password")) {
                            showEdit();
                        }
                    }
                });
                return;
            }

            String urlPath = skyConnection.getUrlPath();
            String endpoint;

            final Map<String, String> params = new HashMap<>();
            if (urlPath.lastIndexOf("/") != -1) {
                urlPath = urlPath.substring(0, urlPath.lastIndexOf("/"));
            }

            // New logins post the session values from the credential check to skymobile.w; other
            // logins post the stored username and password to mobilelogin.w with auto-login flags.
            if (credential.isNewLogin()) {
                endpoint = urlPath + "/skymobile.w";
                params.put("mfwSession", credential.getMfwSession());
                params.put("mfwUID", credential.getMfwUID());
                params.put("osName", "Android");
                params.put("pageused", "mobile app");
                params.put("screenCode", screenCode);
                params.put("notif-token", credential.getNotifToken());

                // screen_params is split into name=value pairs; a=1&b=2 adds a and b, pairs
                // without = are skipped, k=x=y keeps only x, and a pair may overwrite a fixed
                // field such as screenCode.
                String[] screenParamsArray = screenParams.split("&");
                if (screenParamsArray.length > 0) {
                    for (String screenParam : screenParamsArray) {
                        String[] parts = screenParam.split("=");
                        if (parts.length > 1) {
                            params.put(parts[0], parts[1]);
                        }
                    }
                }

                // Relabels the dialog shown in onPreExecute, which must therefore still exist
                // here.
                dialog.setMessage("Connecting, Please wait...");

            } else {
                endpoint = urlPath + "/mobilelogin.w";
                params.put("login", skyConnection.getUserName());
                params.put("password", skyConnection.getPassword());
                params.put("autologin", "true");
                params.put("hideui", "true");
                params.put("mobiledevice", "android");
                params.put("version", "1.0");
            }

            try {
                RequestQueue requestQueue = getRequestQueue();
                final String requestLink = endpoint;
                // Posts the form once and loads the HTML reply with the endpoint as base and
                // history URL.
                StringRequest request = new StringRequest(Request.Method.POST, endpoint, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(!context.isFinishing() && webView != null){
                            webView.loadDataWithBaseURL(requestLink, response, "text/html", "utf-8", requestLink);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(!context.isFinishing()){
                            AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                            failDialog.setMessage("There was an error while trying to load the requested page. Please try again.\n\n");
                            failDialog.setCancelable(false);

                            failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showHome();
                                }
                            });
                            dismissDialog();

                            if(!context.isFinishing()){
                                failDialog.show();
                            }
                        }
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        return params;
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/x-www-form-urlencoded; charset=UTF-8";
                    }
                };

                request.setShouldCache(false);
                request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, MAX_REQUEST_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                requestQueue.add(request);
            } catch (Exception e) {
                AlertDialog.Builder failDialog = new AlertDialog.Builder(context);

                failDialog.setMessage("Unable to load mobile access website. Please try again.");
                failDialog.setCancelable(false);

                failDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showHome();
                    }
                });
                dismissDialog();

                if (!context.isFinishing()) {
                    failDialog.show();
                }
            }
        }
    }

    /**
     * Saves the body of a response captured by the JavaScript bridge, using its headers to pick a
     * file name and MIME type.
     */
    private class AjaxDownloadTask extends AsyncTask<Response, Void, FileResponse> {
        private final WebViewActivity _context;
        private final String _defaultFilename;

        public AjaxDownloadTask(WebViewActivity context, String p_defaultFilename) {
            _context = context;
            _defaultFilename = p_defaultFilename;
        }

        @Override
        protected FileResponse doInBackground(Response... params) {
            Response response = params[0];

            String contentDisposition = response.header("Content-Disposition");
            // The header must match the whole pattern, case-sensitively; inline; filename=a.pdf
            // does not match and is replaced by the default name when one is given, while
            // attachment; filename=a.pdf is kept.
            if (contentDisposition == null || !contentDisposition.matches("attachment;\\s*filename\\s*=.*")) {
                if (_defaultFilename != null && !_defaultFilename.isEmpty()) {
                    contentDisposition = String.format("attachment; filename=\"%s\"", _defaultFilename);
                }
            }

            MediaType responseMIMEType = response.body().contentType();
            // Only type and subtype are kept, so text/csv; charset=utf-8 becomes text/csv; a body
            // without a content type is treated as application/octet-stream.
            String mimeType = responseMIMEType == null ? "application/octet-stream" : responseMIMEType.type() + '/' + responseMIMEType.subtype();
            String filename = URLUtil.guessFileName(response.request().url().toString(), contentDisposition, mimeType);

            try {
                // The task itself is passed so cancelling it stops the copy between chunks.
                File destinationFile = downloadFile(filename, response.body().byteStream(), this);
                return new FileResponse(destinationFile, mimeType, null);
            } catch (IOException e) {
                // Every failure, including the specific texts from downloadFile, is reported with
                // the generic download message.
                return new FileResponse(null, null, "Talronix was unable to download the document at this time");
            }
        }

        @Override
        protected void onPostExecute(FileResponse fileResponse) {
            if (_context.isFinishing()) {
                return;
            }
            _context.openFileResponse(fileResponse);
        }
    }

    /**
     * Fetches an HTTP URL directly and saves the body; downloadFile's own error texts are passed
     * through to the user.
     */
    private class DownloadTask extends AsyncTask<String,Void,FileResponse> {
        private WebViewActivity context;

        private DownloadTask(WebViewActivity activity){
            context = activity;
        }

        @Override
        protected FileResponse doInBackground(String... urls) {
            File destinationFile = null;
            String mimeType = null;
            String errMsg = null;

            HttpURLConnection connection = null;

            try {
                URL url = new URL(urls[0]);

                connection = (HttpURLConnection) url.openConnection();

                // On this system the download is sent as a POST carrying qCookie from the last
                // sign-in; on others it is a plain GET without the session cookie.
                if(skyConnection.getSystem().equalsIgnoreCase("Qmlativ")){
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Cookie", qCookie);
                }

                connection.setUseCaches( false );
                connection.setDefaultUseCaches( false );

                connection.connect();

                final int responseCode = connection.getResponseCode();

                // Only HTTP 200 is saved; any other status, redirects included, gives the generic
                // error.
                if(responseCode == HttpURLConnection.HTTP_OK){
                    String contentDisposition = connection.getHeaderField("Content-Disposition");
                    // The raw Content-Type header, parameters included, is kept as the MIME type
                    // for the saved file.
                    mimeType = connection.getHeaderField("Content-Type");

                    String filename = URLUtil.guessFileName(url.toString(), contentDisposition, mimeType);

                    try {
                        destinationFile = downloadFile(filename, connection.getInputStream(), this);
                    } catch (IOException e) {
                        // The message of downloadFile's exception, such as the not-authorized text
                        // for a Security Error name, becomes the user-visible error.
                        errMsg = e.getMessage();
                    }
                } else {
                    errMsg = "Talronix was unable to download the document at this time";
                }
            } catch (Exception e) {
                errMsg = "Talronix was unable to download the document at this time";
            } finally {
                // The connection is disconnected on every path, including failures before the
                // response code was read.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return new FileResponse(destinationFile, mimeType, errMsg);
        }

        @Override
        protected void onPostExecute(FileResponse fileResponse) {
            if (context.isFinishing()) {
                return;
            }
            context.openFileResponse(fileResponse);
        }
    }

    /**
     * Claims a file name in the folder that no other file uses: the path prefix is removed, then
     * report.pdf, report (1).pdf, report (2).pdf and so on are tried until createNewFile succeeds,
     * so it returns an existing, empty file.
     */
    private static File getUniqueDownloadName(File directory, String filename) throws IOException {
        String fullName = filename.substring(filename.lastIndexOf('/') + 1);

        String justName;
        String justExtension;

        // Splits at the last dot only; archive.tar.gz keeps archive.tar as the name and .gz as the
        // extension.
        int extensionIndex = fullName.lastIndexOf('.');
        if (extensionIndex != -1) {
            justName = fullName.substring(0, extensionIndex);
            justExtension = fullName.substring(extensionIndex);
        } else {
            justName = fullName;
            justExtension = "";
        }

        File results = new File(directory, fullName);
        int copyNumber = 0;
        while (!results.createNewFile()) {
            copyNumber++;
            results = new File(directory, String.format("%s (%d)%s", justName, copyNumber, justExtension));
        }

        return results;
    }

    /**
     * Saves a base64 data URL payload. Parameters are the payload, the MIME type and an optional
     * file name.
     */
    private class DataUriTask extends AsyncTask<String,Void,FileResponse> {
        private WebViewActivity context;

        private DataUriTask(WebViewActivity activity){
            context = activity;
        }

        @Override
        protected FileResponse doInBackground(String... params) {
            String errMsg = null;
            File destinationFile = null;

            final String b64data = params[0];
            String mimeType = params[1];
            String filename;
            if (params.length >= 3) {
                filename = params[2];
            } else {
                filename = null;
            }

            try {
                // An empty payload or MIME type is rejected through the catch below and reported
                // as the generic download error.
                if (b64data.isEmpty() || mimeType.isEmpty()) {
                    throw new Exception("Link data was not populated correctly.");
                }

                String defaultExt = "";
                // Calendar data gets .ics so the saved file opens as a calendar entry; any other
                // type without a given name is saved as download with no extension.
                if ("text/calendar".equalsIgnoreCase(mimeType)) {
                    defaultExt = ".ics";
                }

                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!folder.mkdirs() && !folder.isDirectory()) {
                    return new FileResponse(null, mimeType, "Talronix was unable to save the document to your download directory.");
                }

                if (filename == null) {
                    filename = "download" + defaultExt;
                }
                destinationFile = getUniqueDownloadName(folder, filename);
                if (destinationFile == null) {
                    throw new Exception("Unable to find unique file name in downloads directory.");
                }

                // Base64.DEFAULT decoding throws IllegalArgumentException on bad input, which the
                // catch below turns into the generic error.
                byte[] data = Base64.decode(b64data.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
                // try-with-resources closes the stream even when the write fails.
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destinationFile))) {
                    bos.write(data);
                }
            } catch (Exception e) {
                // A file already claimed for the name is not left behind empty.
                if (destinationFile != null) {
                    destinationFile.delete();
                }
                errMsg = "Talronix was unable to download the document at this time";
            }

            return new FileResponse(destinationFile, mimeType, errMsg);
        }

        @Override
        protected void onPostExecute(FileResponse fileResponse) {
            if (context.isFinishing()) {
                return;
            }
            context.openFileResponse(fileResponse);
        }
    }

    /**
     * Shows the error when there is one; otherwise registers a saved file with the system download
     * list and opens it. A response with neither file nor error, as after a cancelled copy, does
     * nothing.
     */
    private void openFileResponse(FileResponse fileResponse) {
        String err = fileResponse.getError();
        if (err != null && !err.equals("")){
            showAlertDialog(fileResponse.getError(), this);
            return;
        }

        File destinationFile = fileResponse.getFile();
        if(destinationFile != null)
        {
            String mimeType = fileResponse.getMimeType();
            DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
            if(downloadManager != null)
            {
                if(mimeType == null){
                    mimeType = "text/*";
                }
                // Finish the download process to add to downloads list and show notification
                downloadManager.addCompletedDownload(destinationFile.getName(), "Talronix download", false, mimeType, destinationFile.getAbsolutePath(), destinationFile.length(), true);
            }

            openDownloadedFile(destinationFile.getAbsolutePath(), mimeType);
        }
    }

    private void openDownloadedFile(String savedFile, String mimeType) {
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);

        final Uri destinationFileUri;

        File destinationFile = new File(savedFile);

        // From API 26 the file is shared through the app's FileProvider authority with a one-time
        // read grant; older versions pass a plain file URI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            destinationFileUri = FileProvider.getUriForFile(this, "com.talronix.mobileaccess.provider", destinationFile);
            openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            destinationFileUri = Uri.fromFile(destinationFile);
        }

        if ("".equalsIgnoreCase(MimeTypeMap.getFileExtensionFromUrl(destinationFileUri.toString()))
            || mimeType == null) {
            openFileIntent.setDataAndType(destinationFileUri, "text/*");
        } else {
            openFileIntent.setDataAndType(destinationFileUri, mimeType);
        }

        // The progress dialog closes before the chooser opens, so it does not stay over the
        // viewer.
        dismissDialog();

        try {
            String chooserTitle = "Select Application for " + new File(savedFile).getName();
            startActivity(Intent.createChooser(openFileIntent, chooserTitle));
        } catch (ActivityNotFoundException anfe) {
            // With no viewer installed the user is told the file stays in the Downloads folder.
            String message = "We couldn't find any programs to open the downloaded file. It has been saved in your downloads folder.";
            showAlertDialog(message, WebViewActivity.this);
        }
    }

    /**
     * Picks the login task: the sms system (case-sensitive match here) uses LoadTask, SSO
     * connections use LoadSSOQTask and all others LoadQTask.
     */
    private void tryLogin() {
        if (skyConnection.getSystem().equals("SMS 2.0")) {
            new LoadTask(this).execute();
        } else if (skyConnection.getIsSSOLogin()) {
            new LoadSSOQTask(this).execute();
        } else {
            new LoadQTask(this).execute();
        }
    }

    /**
     * After a login error, looks up the connection's current base URL by its host ID and types;
     * when the connection accepts a new URL it is saved and login restarts, otherwise the error is
     * shown and OK returns home, then runs the extra action.
     */
    private void checkUrlAndRetryLogin(final SkyError skyError, final Runnable additionalOnClick) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... param) {
                try {
                    CheckCompanyURLService checkCompanyURLService = new CheckCompanyURLService();
                    // A failed lookup returns null, which is passed to updateUrlAndProduct like
                    // any other result.
                    return checkCompanyURLService.GetURL(skyConnection.getHostID(), skyConnection.getHostType(), skyConnection.getHostURLType());
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String newBaseUrl) {
                if (skyConnection.updateUrlAndProduct(newBaseUrl)) {
                    SkyConfig config = new SkyConfig(WebViewActivity.this);
                    config.saveConnection(skyConnection);

                    dismissDialog();
                    tryLogin();
                    return;
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(WebViewActivity.this);
                alert.setMessage(skyError.getMessage());
                alert.setCancelable(false);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showHome();
                        if (additionalOnClick != null) {
                            additionalOnClick.run();
                        }
                    }
                });

                dismissDialog();

                if (!WebViewActivity.this.isFinishing()) {
                    alert.show();
                }
            }
        }.execute();
    }

    /**
     * Posts the script to the UI thread, since the WebView must be used from that thread; the
     * callback may be null when no result is needed.
     */
    private void runJavascript(final String js, final ValueCallback<String> callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, callback);
            }
        });
    }
}
