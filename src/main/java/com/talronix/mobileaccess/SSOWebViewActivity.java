/*
 * Shows HTML passed in the "loadHtml" extra in a JavaScript-enabled WebView and watches for a SAML
 * response page. When one finishes loading, a script reads the ResponseJson field or the page
 * text. processJson parses that into a MobileSSOResponse, copies the SSO token, expiry, user and
 * method into the connection, saves it through SkyConfig, and opens the connection or passcode
 * setup. Empty or unparsable results and error responses open DialogActivity with a message.
 */
package com.talronix.mobileaccess;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talronix.mobileaccess.business.MobileEndpointModel.MobileSSOErrorResponse;
import com.talronix.mobileaccess.business.MobileEndpointModel.MobileSSOResponse;
import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SSOWebViewActivity extends SkyActivity {

    private WebView webView;
    private SkyConnection connection;
    /**
     * Name from the "connectionName" extra; processJson uses it only when the connection has no
     * name of its own.
     */
    String connectionName;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssowebview);

        connectionName = getIntent().getStringExtra("connectionName");
        connection = new SkyConnection(getIntent());
        setupWebView();
    }
    private void setupWebView() {
        String webviewLoadedHtml;

        webView = findViewById(R.id.sso_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webviewLoadedHtml = getIntent().getStringExtra("loadHtml");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView wv, String url) {
                // Matches either path anywhere in the URL, ignoring case.
                if(StringUtils.containsIgnoreCase(url,"SSOAuthentication/AuthenticateMobileSAMLResponse")
                        || StringUtils.containsIgnoreCase(url,"SSOAuthentication/AuthenticateSAMLResponse")){

                    // Prefers the hidden ResponseJson field and falls back to the page's visible
                    // text.
                    String js = "(function () {\n" +
                                "  var responseElem = document.getElementsByName(\"ResponseJson\")[0];\n" +
                                "  return responseElem ? responseElem.value : document.body.innerText;\n" +
                                "})()";

                    // evaluateJavascript delivers the result JSON-encoded, so a JavaScript string
                    // arrives as a quoted, escaped literal; processJson unwraps it first.
                    webView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String innerText) {
                            processJson(innerText);
                        }
                    });
                }
            }
        });


        // With a null base URL the HTML is loaded as data with no page origin.
        webView.loadDataWithBaseURL(null, webviewLoadedHtml, "text/html", "UTF-8", null);

    }

    /**
     * The argument and this.connection are the same object here, because processJson passes its
     * field.
     */
    private void SaveConfigAndRedirect(SkyConnection connection) {
        // save the connection to SkyConfig
        SkyConfig config = new SkyConfig(SSOWebViewActivity.this);
        config.saveConnection(connection);

        // Check which activity to redirect to
        if(config.getCurrentPasscode() != null) { //User has input a passcode already
            Intent intent = this.connection.getIntent(this, WebViewActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PINSetupActivity.class);
            startActivity(intent);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception during teardown is swallowed, so destruction always completes.
        try {
            if (webView != null) {
                try {
                    webView.clearHistory();
                    webView.clearCache(false);
                    webView.onPause();
                    webView.destroy();
                    webView = null;
                }catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void processJson(String innerText)
    {
        // An empty result shows the generic error.
        if(innerText == null || innerText.isEmpty()) {
            Intent intent = connection.getIntent(this, DialogActivity.class);
            intent.putExtra("errorMessage", "There was an issue authenticating your credentials. Please try again.");
            startActivityForResult(intent, 0 );
            finish();
        }
        else
        {
            JSONObject json;
            try {
                // nextValue unwraps the quoted literal into plain JSON text. A result that is not
                // a string, such as null, makes the cast throw, and json becomes null.
                String cleanedJson = (String) new JSONTokener(innerText).nextValue();

                json = new JSONObject(cleanedJson);

            }
            catch (Throwable ignored) {
                json = null;
            }

            // Any exception while building the response or filling the connection leads to the
            // error-response path.
            if(json != null) {
                MobileSSOResponse mobileResponse;
                try {
                    mobileResponse = new MobileSSOResponse(json);
                    connection.setIsSSOLogin(true);
                    connection.setSSOToken(mobileResponse.getToken());
                    connection.setSSOTokenExpirationDate(mobileResponse.getTokenExpirationDate());
                    connection.setUserID(mobileResponse.getUserID());
                    if(connection.getConnectionName() == null || connection.getConnectionName().isEmpty())
                        connection.setConnectionName(connectionName);
                    connection.setAuthenticationMethodID(mobileResponse.getAuthenticationMethodID());

                    SaveConfigAndRedirect(connection);
                    return;
                }
                catch (Throwable ignored) {
                }
            }

            // Not a successful response, so try reading it as an error response
            MobileSSOErrorResponse errorResponse;
            try {
                // json may be null here; if parsing fails the generic message is shown instead.
                errorResponse = new MobileSSOErrorResponse(json);
                Intent intent = connection.getIntent(this, DialogActivity.class);
                intent.putExtra("errorMessage", errorResponse.getErrorMessage());
                startActivityForResult(intent, 0 );
                finish();
            }
            catch (Throwable e){
                // The raw text is logged and the exception recorded in Crashlytics before the
                // generic message is shown.
                Log.e("Talronix", "Could not parse json: " + innerText);
                FirebaseCrashlytics.getInstance().recordException(e);

                Intent intent = connection.getIntent(this, DialogActivity.class);
                intent.putExtra("errorMessage", "There was an issue authenticating your credentials. Please try again.");
                startActivityForResult(intent, 0 );
                finish();
            }
        }
    }
}
